package group.cottrell.android.forms.data.answers;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.questions.BarcodeQuestion;
import group.cottrell.android.forms.util.Utils;

import java.util.Vector;

/**
 * Feeds camera preview frames to a background thread that decodes them with the question's reader,
 * and refocuses after repeated failures. Only one buffer is handed to the camera, so at most one
 * frame is in flight at a time.
 */
public final class BarcodeDecoder extends Decoder implements Camera.PreviewCallback, Camera.AutoFocusCallback {
	private static final int FAILURES_BEFORE_REFOCUSING = 3;

	private Vector<BarcodeDecoderListener> listeners = new Vector<BarcodeDecoderListener>();
	private BarcodeQuestion question;
	private DecoderThread thread;
	// Source image size
	private int previewWidth;
	private int previewHeight;
	private Rect filterArea;

	/**
	 * Image buffer
	 */
	private byte[] buffer;
	private byte[] rotationBuffer;
	private int decodeFailures;
	private boolean autoFocusUnderway;

	public BarcodeDecoder(BarcodeQuestion question) {
		this.question = question;
		this.thread = new DecoderThread();
		this.thread.start();
	}

	@Override
	public void configure(Camera camera) {
		// Set the filter area
		Camera.Parameters cameraParams = camera.getParameters();
		Camera.Size previewSize = cameraParams.getPreviewSize();
		previewWidth = previewSize.width;
		previewHeight = previewSize.height;
		filterArea = question.imageFilterArea(previewWidth, previewHeight);

		// Create a buffer for the preview images (size rounded up to whole bytes)
		int previewFormat = cameraParams.getPreviewFormat();
		// Example: 640x480 NV21 at 12 bits per pixel gives (640*480*12+7)/8 = 460800 bytes.
		int bufSize = (previewWidth * previewHeight * ImageFormat.getBitsPerPixel(previewFormat) + 7) / 8;
		buffer = new byte[bufSize];
		// Rotation writes into this second buffer of the same size, so rotate90 and rotate180
		// alternate between the two arrays.
		rotationBuffer = new byte[bufSize];
		camera.setPreviewCallbackWithBuffer(this);
		// No further frame arrives until this buffer is given back through addCallbackBuffer.
		camera.addCallbackBuffer(buffer);
	}

	@Override
	public void deconfigure(Camera camera) {
		camera.setPreviewCallbackWithBuffer(null);
	}

	public void destroy() {
		if (thread != null) {
			thread.quit();
			try {
				// quit is queued behind pending decode jobs, so joining waits for them before the
				// buffers they use are dropped.
				thread.join();
			} catch (InterruptedException iex) {
			}
			thread = null;
			buffer = null;
			rotationBuffer = null;
		}
	}

	public void addListener(BarcodeDecoderListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public boolean removeListener(BarcodeDecoderListener listener) {
		return listeners.remove(listener);
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		if (thread != null) {
			// The camera was only ever given buffer, so every frame must arrive in it.
			Utils.assertTrue(data == buffer);
			if (autoFocusUnderway) {
				// While focusing, the frame is skipped and the buffer returned at once so the
				// preview keeps delivering.
				camera.addCallbackBuffer(buffer);
			} else {
				thread.post(new Runnable() {
					public void run() {
						try {
							decode(data, camera);
						} catch (Exception e) {
							FormsLog.logErrorLocally("BarcodeDecoder", "onPreviewFrame", e.getClass().getName() + " decoding frame data - camera released on main thread?");
						}
					}
				});
				// After three decodes fail in a row, autofocus and pause decoding until
				// onAutoFocus resets the count.
				if (decodeFailures >= FAILURES_BEFORE_REFOCUSING) {
					autoFocusUnderway = true;
					camera.autoFocus(this);
				}
			}
		}
	}

	public void onAutoFocus(boolean success, Camera camera) {
		// Reset whether or not focusing succeeded, so decoding resumes either way.
		decodeFailures = 0;
		autoFocusUnderway = false;
	}

	private void decode(byte[] data, Camera camera) {
		// The buffer goes back to the camera in finally, even if decoding throws, or the preview
		// would stop delivering frames.
		try {
			Result result;
			// try the 1D decoder on the 0, 180 degree orientations
			if (question.isOneDOnly()) {
				result = decodeOneD(data);
			} else {
				// try decoding for all other shapes and sizes (slower)
				result = decodeTwoD(data);
			}
			if (result != null) {
				decodeFailures = 0;
				for (BarcodeDecoderListener l : listeners) {
					l.decodeSuccessful(result);
				}
			} else {
				decodeFailures++;
			}
		} finally {
			// add the buffer back in when we are done
			camera.addCallbackBuffer(buffer);
		}
	}


	/**
	 * Tries the filter area as is, then the whole frame turned 180 degrees with the area mirrored
	 * to match.
	 */
	private Result decodeOneD(byte[] data) {
		int width = previewWidth;
		int height = previewHeight;
		int left = filterArea.left;
		int top = filterArea.top;
		int filterWidth = filterArea.width();
		int filterHeight = filterArea.height();

		// try it without rotating it.
		Result result = null;
		try {
			result = decode(data, width, height, left, top, filterWidth, filterHeight);
		} catch (Exception e) {
			// try to rotate 180 degrees
			data = rotate180(data, width, height);
			// Example: width 640, area left 100 and width 200 gives a new left of 640 - 200 - 100
			// = 340.
			left = width - filterWidth - left;
			top = height - filterHeight - top;
			try {
				result = decode(data, width, height, left, top, filterWidth, filterHeight);
			} catch (Exception e2) {
				// ignore - move onto the next frame
			}
		}

		return result;
	}

	/**
	 * Tries orientations 90 degrees apart, swapping width and height, the area's left and top, and
	 * its size after each turn.
	 */
	private Result decodeTwoD(byte[] data) {
		int width = previewWidth;
		int height = previewHeight;
		int left = filterArea.left;
		int top = filterArea.top;
		int filterWidth = filterArea.width();
		int filterHeight = filterArea.height();

		Result result = null;

		// try decoding for all other shapes and sizes (slower) - try 0, 90, 180 & 270 degrees
		for (int i = 0; i < 3; i++) {
			try {
				result = decode(data, width, height, left, top, filterWidth, filterHeight);
				return result;
			} catch (Exception e) {
				// ignore - try rotating by 90degrees
				data = rotate90(data, width, height);
				int phLeft = left;
				int phTop = top;
				left = phTop;
				top = phLeft;
				int phWidth = width;
				width = height;
				height = phWidth;
				int phFilterWidth = filterWidth;
				filterWidth = filterHeight;
				filterHeight = phFilterWidth;
			}
		}
		try {
			result = decode(data, width, height, left, top, filterWidth, filterHeight);
		} catch (Exception e2) {
			// ignore
		}

		return result;
	}

	private Result decode(byte[] data, int width, int height, int left, int top, int filterWidth, int filterHeight) throws NotFoundException, ChecksumException, FormatException {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, left, top, filterWidth, filterHeight);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		// Throws when no code is found; callers treat any exception as a miss.
		return question.barcodeReader().decode(bitmap);
	}

	/**
	 * Rotates the image 90 degrees - used for decoding 2D codes.
	 *
	 * @param data   Original image
	 * @param width  Original image width
	 * @param height Original image height
	 * @return The rotated image
	 */
	private byte[] rotate90(byte[] data, int width, int height) {
		byte[] dst;
		// Writes into whichever of the two buffers the input is not, so input and output never
		// overlap.
		if (data == buffer) {
			dst = rotationBuffer;
		} else {
			dst = buffer;
		}
		int newWidth = height;
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// Source pixel (x, y) goes to row x, column newWidth - 1 - y; with height 480,
				// pixel (0, 0) lands at index 479.
				dst[(x + 1) * newWidth - y - 1] = data[y * width + x];
			}
		}
		return dst;
	}

	/**
	 * Rotates the image by 180 degrees - used for decoding 1D codes.
	 *
	 * @param data   Original image
	 * @param width  Original image width
	 * @param height Original image height
	 * @return The rotated image
	 */
	private byte[] rotate180(byte[] data, int width, int height) {
		byte[] dst;
		if (data == buffer) {
			dst = rotationBuffer;
		} else {
			dst = buffer;
		}
		for (int i = 0; i < width * height; ++i) {
			// Reversing the luminance plane turns the image 180 degrees; the chroma data after it
			// is not used.
			dst[i] = data[width * height - i - 1];
		}
		return dst;
	}

	class DecoderThread extends Thread {
		private Handler handler;

		/**
		 * Runs a message loop so posted decode jobs run one at a time off the camera callback
		 * thread.
		 */
		public void run() {
			Looper.prepare();
			handler = new Handler();
			Looper.loop();
		}

		void post(Runnable run) {
			handler.post(run);
		}

		void quit() {
			// Posted as a job, so it runs only after decodes already queued.
			handler.post(new Runnable() {
				public void run() {
					Looper.myLooper().quit();
				}
			});
		}
	}
}
