/*
 * Sends a scanned QR code value to the server to authenticate a web client, then reports the
 * outcome both through the ServerTask started/succeeded/failed calls and as an app broadcast. run
 * builds the XML payload, posts it, and hands the HTTP response to processServerResponse through
 * an anonymous handler. The task's only state is the code string, which is also the only thing
 * parceled.
 */
package group.cottrell.android.forms.net;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AuthenticateWebAppTask extends ServerTask {

  public static final String ACTION_AUTH_TASK_SUCCEEDED =
      "group.cottrell.android.forms.ACTION_AUTH_TASK_SUCCEEDED";
  public static final String ACTION_AUTH_TASK_FAILED =
      "group.cottrell.android.forms.ACTION_AUTH_TASK_FAILED";

  public static final String CATEGORY_AUTHENTICATE_WEB_APP =
      "group.cottrell.android.forms.CATEGORY_AUTHENTICATE_WEB_APP";

  /**
   * Only field carried across parceling; writeToParcel and createFromParcel must keep writing and
   * reading just this one string in the same order.
   */
  private String qrCode;

  public static final Parcelable.Creator<AuthenticateWebAppTask> CREATOR =
      new AuthenticateWebAppTaskCreator();

  private static class AuthenticateWebAppTaskCreator implements
      Parcelable.Creator<AuthenticateWebAppTask> {
    public AuthenticateWebAppTask createFromParcel(Parcel in) {
      return new AuthenticateWebAppTask(in.readString());
    }

    public AuthenticateWebAppTask[] newArray(int size) {
      return new AuthenticateWebAppTask[size];
    }
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(qrCode);
  }

  public AuthenticateWebAppTask(String qrCode) {
    this.qrCode = qrCode;
  }

  @Override
  public void run(final ServerConnector connector) {
    try {
      started(connector);

      String url = ServerConnection.authenticateWebAppUri().build().toString();

      // The payload is an authenticate_web_client root holding a single barcodeValue element whose
      // text is the code.
      Document payload = buildPayload();

      ServerConnection.httpPost(url, payload, new ServerConnection.ResponseHandler() {
        @Override
        public void processResponse(ServerResponse response, InputStream stream) throws Exception {
          AuthenticateWebAppTask.this.processServerResponse(connector, response, stream);
        }
      }, false, connector);

    } catch (IOException ioe) {
      // Network errors are reported without a cause, unlike the other failures below, which pass
      // the exception along.
      failed(connector);
    } catch (Exception e) {
      failed(connector, e);
    }
  }

  @Override
  protected String getCategory() {
    return CATEGORY_AUTHENTICATE_WEB_APP;
  }

  private Document buildPayload() throws ParserConfigurationException {

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = builder.newDocument();

    Node root = document.createElement("authenticate_web_client");
    document.appendChild(root);

    Node qrCodeNode = document.createElement("barcodeValue");
    qrCodeNode.appendChild(document.createTextNode(qrCode));
    root.appendChild(qrCodeNode);

    return document;
  }

  private void processServerResponse(ServerConnector connector, ServerResponse response,
      InputStream stream) {
    // 200 -> succeeded, 400 / 401 and anything else -> failed
    switch (response.getStatusCode()) {

      // Only 200 counts as success; the broadcast carries the auth category so receivers filtering
      // on it see both outcomes.
      case 200:
        succeeded(connector);
        Intent intent = new Intent(ACTION_AUTH_TASK_SUCCEEDED);
        intent.addCategory(CATEGORY_AUTHENTICATE_WEB_APP);
        connector.sendBroadcast(intent);
        break;
      case 400:
      case 401:
      default:
        // Every non-200 status ends here, so each handled response produces exactly one of the two
        // broadcasts.
        failed(connector);
        Intent failedIntent = new Intent(ACTION_AUTH_TASK_FAILED);
        failedIntent.addCategory(CATEGORY_AUTHENTICATE_WEB_APP);
        connector.sendBroadcast(failedIntent);
        break;
    }

  }
}
