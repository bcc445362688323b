package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

  private String address;
  private String body;
  public MessageConnection connection = null;
  public TextMessage message = null;
  private MenuScreen callback = null;
  // result reported to the callback when the message was sent
  public static String successMessage = "Success";

  public SmsSender(MenuScreen callback, String body, String number,
      boolean useCarrierPort, String port) {

    this.callback = callback;
    
    if (useCarrierPort) {
      // address with an explicit port
      this.address = "sms://" + number + ":" +  port;
    } else {
      // address without a port
      this.address = "sms://" + number;
    }
    
    this.body = body;
  }
 
  public void run() {
    try {
      System.out.println("Start sending sms");
      connection = (MessageConnection) Connector.open(address);
      message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(body);
      // send the text message
      connection.send(message);
     
      // Reached only if send returned without throwing.
      callback.showResult(successMessage);
     
    } catch (SecurityException ex1) {
      ex1.printStackTrace();
      callback.showResult(
          "SMS sending failed. "
              + "Please allow sms sending to be able to send the message");
    } catch (Exception ex) {
      ex.printStackTrace();
      System.out.println(" error " + ex.getMessage());
      System.out.println("objSMS.getStrMsgContent() - " + body);

      // report to the caller that sending the SMS failed
      callback.showResult("SMS sending failed. " + ex.getMessage());
    } finally {
      // close the connection to release resources
      if (connection != null) {
        try {
          connection.close();
        } catch (Exception ign) {
        } finally {
          // Nulling the field in the inner finally clears it even when close throws.
          this.connection = null;
        }
      }
      this.message = null;
    }
  }

  /**
   * Repeats run's cleanup; a second call finds the connection null and does nothing.
   */
  public void close() {
    try {
      if (connection != null) {
        try {
          connection.close();
        } catch (Exception ign) {
        } finally {
          this.connection = null;
        }
      }
      this.message = null;
    } catch (Exception exp) {
    }
  }
}
