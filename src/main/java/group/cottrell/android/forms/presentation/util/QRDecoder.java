/*
 * Decodes barcodes from camera preview frames. configure sizes a single callback buffer and
 * registers for frames. Each frame is posted to a looper thread that tries it at four orientations
 * inside a centered square, and listeners hear of every success or failure. The one buffer goes
 * back to the camera after each frame, so at most one frame is being decoded at a time. Three
 * failures in a row start a camera autofocus, and frames that arrive while it runs are returned
 * undecoded.
 */
package group.cottrell.android.forms.presentation.util;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.answers.Decoder;
import group.cottrell.android.forms.presentation.listeners.QrCodeResultListener;
import group.cottrell.android.forms.util.Utils;

import java.util.Vector;

/**
 * A barcode decoder for two dimensional barcodes. Camera preview frames are decoded on a
 * background thread and registered listeners are called with the decoded result.
 */
public final class QRDecoder extends Decoder implements Camera.PreviewCallback, Camera.AutoFocusCallback {

	/**
	 * The decoder thread starts in the constructor, so each instance owns a running looper until
	 * destroy is called.
	 */
	public QRDecoder() {
		thread = new DecoderThread();
		thread.start();
	}

	/**
	 * Number of consecutive failed frames that triggers an autofocus. A success or a finished
	 * autofocus resets the count.
	 */
	private static final int FAILURES_BEFORE_REFOCUSING = 3;

	/**
	 * Vector methods are synchronized. Callers add and remove listeners, while the decoder thread
	 * iterates over them.
	 */
	private Vector<QrCodeResultListener> listeners = new Vector<QrCodeResultListener>();
	private DecoderThread thread;

	private int previewWidth;
	private int previewHeight;
	private byte[] buffer;
	private byte[] rotationBuffer;
	private Rect filterArea;

	/**
	 * decode increments this after each failed frame; a success or onAutoFocus clears it.
	 * onPreviewFrame compares it with FAILURES_BEFORE_REFOCUSING.
	 */
	private int decodeFailures;
	/**
	 * While this is true, frames are handed back to the camera without being decoded.
	 */
	private boolean autoFocusUnderway;

	public void configure(Camera camera) {
		Camera.Parameters p = camera.getParameters();
		Camera.Size previewSize = p.getPreviewSize();
		previewWidth = previewSize.width;
		previewHeight = previewSize.height;
		filterArea = twoDImageFilterArea(previewWidth, previewHeight);
		int format = p.getPreviewFormat();
		int bpp = ImageFormat.getBitsPerPixel(format);
		// Rounds bits up to whole bytes. With 12 bits per pixel, a 640x480 preview needs
		// (3,686,400 + 7) / 8 = 460,800 bytes.
		buffer = new byte[(previewWidth * previewHeight * bpp + 7)/8];
		// Same size as buffer, so rotate90 can alternate between the two arrays.
		rotationBuffer = new byte[buffer.length];
		// With buffered callbacks, the camera fills only buffers that have been handed to it, so
		// frames stop until buffer is added back.
		camera.setPreviewCallbackWithBuffer(this);
		camera.addCallbackBuffer(buffer);
	}

	public void deconfigure(Camera camera) {
		// Stops frame delivery only; the decoder thread and the buffers remain until destroy.
		camera.setPreviewCallbackWithBuffer(null);
	}

	public void destroy() {
		if (thread != null) {
			// quit is posted behind any pending decode, so queued frames finish before the looper
			// stops, and join waits for that.
			thread.quit();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			// A null thread makes onPreviewFrame ignore later frames, and makes a second destroy
			// call do nothing.
			thread = null;
			buffer = null;
			rotationBuffer = null;
		}
	}

	/**
	 * Adds a listener to be notified of decoded barcodes.
	 * 
	 * @param listener
	 *            to be notified of decoded barcodes
	 */
	public void addListener(QrCodeResultListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a listener so that it is no longer notified of decoded barcodes.
	 * 
	 * @param listener
	 *            to be removed
	 * @return whether the listener was removed
	 */
	public boolean removeListener(QrCodeResultListener listener) {
		return listeners.remove(listener);
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		if (thread != null) {
			// Only the buffer from configure is ever queued, so each frame is expected to arrive
			// in it.
			Utils.assertTrue(data == buffer);
			if (autoFocusUnderway) {
				// Hands the buffer straight back, so the camera keeps delivering frames while it
				// focuses.
				camera.addCallbackBuffer(buffer);
			} else {
				// The decode runs on the looper thread. The buffer is not returned until it
				// finishes, so the camera cannot overwrite data in the middle of a decode.
				thread.post(new Runnable() {
					public void run() {
						try {
							decode(data, camera);
						} catch (Exception e) {
							FormsLog.logErrorLocally("BarcodeDecoder", "onPreviewFrame",e.getClass().getName() + " decoding frame data - camera released on main thread?");
						}
					}
				});
				// Reads the count left by earlier decodes, so the frame just posted may still be
				// decoding when autofocus starts.
				if (decodeFailures >= FAILURES_BEFORE_REFOCUSING) {
					autoFocusUnderway = true;
					camera.autoFocus(this);
				}
			}
		}
	}

	public void onAutoFocus(boolean success, Camera camera) {
		// Resets whether or not focusing succeeded, giving the next three frames a fresh chance.
		decodeFailures = 0;
		autoFocusUnderway = false;
	}

	private void decode(byte[] data, Camera camera) {
		try {
			Result result;
			result = decodeTwoD(data);
			if (result != null) {
				// Only consecutive failures count; a single success clears the tally.
				decodeFailures = 0;
				for (QrCodeResultListener l : listeners) {
					l.decodeSuccessful(result);
				}
			} else {
				decodeFailures++;
				for (QrCodeResultListener l : listeners) {
					l.decodeFailed();
				}
			}
		} finally {
			// Runs in finally, so the camera gets its buffer back even when the decoder or a
			// listener throws.
			camera.addCallbackBuffer(buffer);
		}
	}

	// tries the frame as is and after each of three 90 degree rotations
	private Result decodeTwoD(byte[] data) {
		int width = previewWidth;
		int height = previewHeight;
		int left = filterArea.left;
		int top = filterArea.top;
		int filterWidth = filterArea.width();
		int filterHeight = filterArea.height();
		for (int rotation = 0; rotation < 3; rotation++) {
			try {
				// Any exception means this orientation failed, and the next rotation is tried.
				return decode(data, width, height, left, top, filterWidth, filterHeight);
			} catch (Exception e) {
			}
			// Rotates only the width x height luminance bytes; anything past them in the array is
			// left as it was.
			data = rotate90(data, width, height);
			int temp;
			temp = width;
			width = height;
			height = temp;
			// Left and top are swapped together with the dimensions. Because the area is centered,
			// this keeps it centered in the rotated frame, to within a pixel when the margin is
			// odd.
			temp = left;
			left = top;
			top = temp;
			temp = filterWidth;
			filterWidth = filterHeight;
			filterHeight = temp;
		}
		try {
			return decode(data, previewWidth, previewHeight, left, top, filterWidth, filterHeight);
		} catch (Exception e) {
		} 
		// null makes decode count a failure and notify listeners with decodeFailed.
		return null;
	}

	/**
	 * Creates a new MultiFormatReader on every call. NotFoundException, ChecksumException and
	 * FormatException propagate to decodeTwoD.
	 */
	private Result decode(byte[] data, int width, int height, int left, int top, int filterWidth, int filterHeight) throws NotFoundException, ChecksumException, FormatException {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, left, top, filterWidth, filterHeight);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		return new MultiFormatReader().decode(bitmap);
	}

	private byte[] rotate90(byte[] src, int srcWidth, int srcHeight) {
		// Writes into whichever array src is not, so successive turns flip between buffer and
		// rotationBuffer.
		byte[] dst = (src == buffer) ? rotationBuffer : buffer;
		for (int y = 0; y < srcHeight; y++) {
			for (int x = 0; x < srcWidth; x++) {
				// Turns the image clockwise: source pixel (x, y) becomes row x, column srcHeight -
				// 1 - y of an image srcHeight wide. For a 4x2 source, (0, 0) goes to index 1 and
				// (0, 1) goes to index 0.
				dst[(((x + 1) * srcHeight) - y) - 1] = src[(y * srcWidth) + x];
			}
		}
		return dst;
	}

	@SuppressWarnings("unused")
	private byte[] rotate180(byte[] src, int srcWidth, int srcHeight) {
		byte[] dst = (src == buffer) ? rotationBuffer : buffer;

		for (int i = 0; i < dst.length; i++) {
			dst[i] = src[src.length - i - 1];
		}
		return dst;
	}

	private Rect twoDImageFilterArea(int previewWidth, int previewHeight) {
		// A centered square whose side is 90% of the shorter side. For 640x480 the side is 432,
		// left is 104 and top is 24, giving Rect(104, 24, 536, 456).
		int side = (9 * Math.min(previewWidth, previewHeight)) / 10;
		int left = (previewWidth - side) / 2;
		int top = (previewHeight - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	/**
	 * Looper thread that runs posted decodes one at a time, in the order they were posted.
	 */
	class DecoderThread extends Thread {
		private Handler handler;

		@Override
		public void run() {
			Looper.prepare();
			// The Handler binds to this thread's looper, so everything posted through it runs on
			// this thread.
			handler = new Handler();
			Looper.loop();
		}

		void post(Runnable r) {
			handler.post(r);
		}

		void quit() {
			handler.post(new Runnable() {
				public void run() {
					Looper.myLooper().quit();
				}
			});
		}
	}
}
