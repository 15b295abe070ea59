package group.cottrell.android.forms.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.presentation.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PullThemeTask extends ServerTask {

	public static final String CATEGORY_PULL_THEME = "group.cottrell.android.forms.CATEGORY_PULL_THEME";
	
	
	// instance state ///////////////////////
	private String themeIdentifier;
	
	/**
	 * A blank identifier is kept and treated by run like null, as a request to reset the theme.
	 */
	public PullThemeTask(String themeIdentifier) {
		
		// clients will invoke with a null identifier to erase the current theme
		this.themeIdentifier = themeIdentifier == null ? null : themeIdentifier.trim();
	}
	
	
    // Parcelable implementation ////////////////

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Writes the already trimmed identifier; trimming again on read changes nothing.
    	out.writeString(themeIdentifier);
    }
    
    public static final Parcelable.Creator<PullThemeTask> CREATOR = new Parcelable.Creator<PullThemeTask>() {

		public PullThemeTask createFromParcel(Parcel in) {
			return new PullThemeTask(in.readString());
		}

		public PullThemeTask[] newArray(int size) {
			return new PullThemeTask[size];
		}
    };


    // ServerTask implementation ////////////////
    
	@Override
	public void run(ServerConnector connector) {
		
		try {
			
			started(connector);
			
			// Null, empty, or blank-after-trim identifiers all take this branch.
			if (TextUtils.isEmpty(this.themeIdentifier)) {
				
				// reset to default theme
				Theme.reset(connector, true);
				
				succeeded(connector);
				
			} else {
			
				Uri.Builder ub = ServerConnection.deviceClientsUri();
				ub.appendPath("themes").appendPath(this.themeIdentifier);
				
				String url = ub.build().toString();
				
				Document xml = ServerConnection.httpGetDocument(url, connector);
				
				parseTheme(connector, xml);
				
				// Theme.configure in parseTheme has already applied the theme when this reports
				// success.
				succeeded(connector);
			}
			
		} catch(ServerResponseException e) {
			
			// if the theme is not found on the server (404), revert to default theme
			if (e.getStatusCode() == 404) {
				
				// clear theme
				Theme.reset(connector, true);
				
				// task succeeds!
				succeeded(connector);
				
			} else {
				
				// report failure
				failed(connector, e);
			}
			
		} catch (SAXException | DOMException | FormException e) {
			
			// the theme data is invalid, so reset the theme and report error
			Theme.reset(connector, true);
			// Reset comes first, so bad theme data never leaves a half-applied theme.
			failed(connector, e);
			
		} catch (IOException e) {
			
			// just report failure
			failed(connector);
			
		} catch (Exception e) {
			
			// unexpected error - report it with the exception
			failed(connector, e);
		}
	}
	

	@Override
	protected String getCategory() { return CATEGORY_PULL_THEME; }
	
	
	// helpers //////////////////////////////
	
	private void parseTheme(Context context, Document xml) throws FormException {
		
		// xml expected to be root object
		Element root = xml.getDocumentElement();
		
		if (root == null || !"theme".equalsIgnoreCase(root.getNodeName())) {
			throw new FormException("PullThemeTask.parseTheme missing or invalid root element");
		}
		
		Vector<Integer> colors = new Vector<Integer>();
		File logo = null;
		File icon = null;
	    
	    NodeList children = root.getChildNodes();
	    // Only direct children are read. Colors keep document order; a repeated logo or icon
	    // element replaces the earlier file.
	    for (int i = 0; i < children.getLength(); ++i) {
	    	
	    	Node n = children.item(i);
	    	final short t = n.getNodeType();
	    	
	    	switch (t) {
	    	
	    	   case Node.ELEMENT_NODE:
	    		   if ("color".equalsIgnoreCase(n.getNodeName())) {
	    			   
	    			   colors.add(parseColor(n));
	    			   
	    		   } else if ("logo".equalsIgnoreCase(n.getNodeName())) {
	    			   
	    			   // decode file and store
	    			   logo = parseImage(context, n, "theme-" + this.themeIdentifier + "-logo");
	    			   
	    		   } else if ("icon".equalsIgnoreCase(n.getNodeName())) {
	    			   
	    			   // decode file and store
	    			   icon = parseImage(context, n, "theme-" + this.themeIdentifier + "-icon");

	    		   } else {
	    			   // Unknown elements are only logged, so new server elements do not break
	    			   // older clients.
	    			   FormsLog.logWarning(getClass().getName(), "parseTheme", "unrecognized theme element '" + n.getNodeName() + "'");
	    		   }
	    		   
	    		   break;
	    		   
	    	   default:
	    		   break;
	    	}
	    }
	    
	    // All the necessary bits have been collected. Now we can create the theme.
	    Theme.configure(context, this.themeIdentifier, colors, logo, icon);
	}
	
	/**
	 * Parses up to eight hex digits and returns an opaque color with the given red, green and
	 * blue.
	 */
	private int parseColor(Node node) throws DOMException, FormException {
		
		String text = node.getTextContent();
		if (text != null) { text = text.trim(); }
		
		if (TextUtils.isEmpty(text)) {
			throw new FormException("PullThemeTask.parseColor empty theme color");
		}
		
		// parse the hex color value as a Java long
		long value;
		try {
			// Radix 16 also accepts a leading sign, so "-1" parses here and is rejected by the
			// range check.
			value = Long.parseLong(text, 16);
		} catch (Exception e) {
			throw new FormException("PullThemeTask.parseColor failed to parse theme color " + node.getTextContent(), e);
		}
		
		// 0xFFFFFFFF is the largest eight-digit value; anything longer cannot fit a 32-bit color.
		if (value < 0 || value > 0xFFFFFFFFL) {
			throw new FormException("PullThemeTask.parseColor color value " + text + " is out of range");
		}
		
		// keep only the red, green and blue components; alpha is dropped
		int color = (int)value;
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		
		// Color.rgb sets alpha to 0xFF: "80336699" and "336699" both become 0xFF336699.
		return Color.rgb(red, green, blue);
	}
	
	/**
	 * Decodes base64 image text and saves it as filename.png in the app's private files; an empty
	 * element yields null and no file.
	 */
	private File parseImage(Context context, Node node, String filename) throws FormException {

		String text = node.getTextContent();
		if (text != null) { text = text.trim(); }
		
		if (TextUtils.isEmpty(text)) {
			
			// no image data, so there is no image
			return null;
		}
		
		// Invalid base64 throws IllegalArgumentException, which is not a FormException and so
		// reaches run's general catch.
		byte[] data = Base64.decode(text, Base64.DEFAULT);
		
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			throw new FormException("PullThemeTast.parseImage failed to parse image base64 data for " + filename);
		}
		
		// save to filename in context
		File file = context.getFileStreamPath(filename + ".png");
		boolean saved = false;
		// Quality 100 has no effect for PNG, which is lossless.
		try (FileOutputStream out = new FileOutputStream(file)) {
			 saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) { saved = false; }
		
		if (!saved) {
			throw new FormException("PullThemeTast.parseImage failed to save image file for " + filename);
		}
		
		return file;
	}
}
