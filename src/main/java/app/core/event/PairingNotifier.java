/*
 * Sends the pairing outcome to every connected WebSocket channel as a JSON text frame carrying the
 * pair code and a confirmState, 1 when confirmed and 2 when rejected. The group, access flag and
 * pair code come from the four-argument constructor; the no-argument one leaves the group null,
 * and any exception, including the one a null group raises, is swallowed, so nothing is sent.
 */
package app.core.event;

import app.core.transfer.UploadTaskManager;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.json.JSONObject;

public class PairingNotifier {

  public boolean access;
  public ChannelGroup channels;
  public String pairCode;

  public PairingNotifier(Channel currentChannel,
                         boolean accessGranted,
                         ChannelGroup connectedChannels,
                         String qrcodeWord) {
    access = accessGranted;
    channels = connectedChannels;
    pairCode = qrcodeWord;
  }

  public PairingNotifier() {

  }

  public void setAccess(boolean isAccess){
    access=isAccess;
  }

  /**
   * Each frame is built from the same JSON object, and the channel key is overwritten per channel,
   * so every frame carries its own recipient's address. An exception on one channel stops frames
   * to the rest and skips the postChange call.
   */
  public void notifyConfirmed() {
    try {
      JSONObject json = new JSONObject();
      json.put("access", true);
      json.put("type", "setup");
      json.put("pairCode", pairCode);
      json.put("confirmState", 1);
      for (Channel channel : channels) {
        json.put("channel", channel.remoteAddress().toString().substring(1));
        channel.writeAndFlush(
            new TextWebSocketFrame(json.toString()));
      }
      UploadTaskManager.getInstance().postChange(null, true);
    } catch (Exception e) {
      //do nothing.
    }
  }

  /**
   * Unlike notifyConfirmed, frames carry no channel key and no change is posted to
   * UploadTaskManager.
   */
  public void notifyRejected() {
    try {
      JSONObject json = new JSONObject();
      // access is sent as true in both notices, whatever the access field holds.
      json.put("access", true);
      json.put("type", "setup");
      json.put("pairCode", pairCode);
      json.put("confirmState", 2);
      for (Channel channel : channels) {
        channel.writeAndFlush(
            new TextWebSocketFrame(json.toString()));
      }
    } catch (Exception e) {
      //do nothing.
    }
  }

  public boolean isAccess() {
    return this.access;
  }

  public String getPairCode() {
    return this.pairCode;
  }
}
