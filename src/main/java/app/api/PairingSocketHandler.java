/*
 * Runs the WebSocket pairing session. handlerAdded admits a channel into the shared static group
 * only while the group is empty, and only setup and refresh frames from that channel get real
 * answers. A setup frame issues a fresh four-digit pair code, posts a paired PairingNotifier and
 * starts a repeating 30-second expiry check; a refresh reports whether DataCenterManager has
 * changed URIs and zeroes the miss counter. Expiry after three missed ticks, and removal of the
 * last group member, both post an unpaired notifier, stop uploads and clear the tracked addresses.
 */
package app.api;

import android.util.ArrayMap;

import app.core.event.PairingNotifier;
import app.core.transfer.DataCenterManager;
import app.core.transfer.UploadTaskManager;
import app.core.util.FileShareLog;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.RandomStringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * WebSocket 配对处理：客户端发送 setup 获取配对码，定时发送 refresh 保持连接。
 */
public class PairingSocketHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

    /**
     * Static, so all handler instances see the same admitted channels. Its size decides admission
     * in handlerAdded and the end of pairing in handlerRemoved.
     */
    public static final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    // 跟踪在线channel 的 IP 地址
    public static final ArrayMap clientAddresses = new ArrayMap<String, Boolean>();
    private static final SecureRandom PAIR_CODE_RANDOM = new SecureRandom();
    // 配对码, 随机生成4位数
    public String pairCode;
    /**
     * Counts expiry ticks since the last refresh. The Timer thread increments it, and the
     * channel's event-loop thread resets it.
     */
    public int missedPings = 0;
    public Channel currentChannel;

    /**
     * 每30秒计数一次，连续3次没有收到refresh的连接认为断开
     */
    public Timer timer = new Timer();
    /**
     * Prevents scheduling expiryTask twice. A TimerTask that is already scheduled cannot be
     * scheduled again, so a second setup would otherwise throw IllegalStateException.
     */
    private boolean expiryScheduled = false;
    public TimerTask expiryTask = new TimerTask() {
        @Override
        public void run() {
            // Example: ticks at 30 s and 60 s raise the count to 2 and a refresh at 70 s resets
            // it; the ticks at 90, 120 and 150 s then reach 3, so the session ends at 150 s. With
            // no refresh at all it ends at 90 s.
            missedPings++;
            if (missedPings >= 3) {
                // currentChannel is already set here, because scheduling happens only inside the
                // branch that assigns it.
                EventBus.getDefault().post(new PairingNotifier(currentChannel, false, clients, pairCode));
                // 主动关闭传输
                UploadTaskManager.getInstance().postChange(null, false);
                // ArrayMap is not thread-safe and this code runs on the Timer thread, so it takes
                // the same lock the Netty callbacks use.
                synchronized (clientAddresses) {
                    clientAddresses.clear();
                }
                clients.clear();
                // Cleanup
                timer.cancel();
            }

        }
    };


    /**  Client Pairing Steps
     * 1. 客户端发送setup请求
     * 2. 服务生成配对码，返回给客户端
     * 3. 客户端定时发送refresh, 保持与服务的链接并获取URI是否有变化
     */

    @Override
    public void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) throws Exception {
        //  TextWebSocketFrame类型，表示一个文本帧(frame)
        handleFrame(ctx, msg);
    }

    /**
     * Compares the sender with each group member. On a match the frame is handled as setup or
     * refresh, and any other text is ignored. Each non-matching member adds one access-false reply
     * to the sender, so if the group is empty the frame gets no reply at all.
     */
    public void handleFrame(ChannelHandlerContext ctx, TextWebSocketFrame msg) throws Exception {
        Channel sessionChannel = ctx.channel();
        // 持有当前操作的Channel, 用于timer调用
        for (Channel client : clients) {
            if (client == sessionChannel) {
                this.currentChannel = sessionChannel;
                // 请求基础信息，获取配对码
                if ("setup".equals(msg.text())) {
                    // Draws four characters from the ten digits; start and end of 0 mean the whole
                    // array is used. The code is kept as a string, so a value such as 0427 keeps
                    // its leading zero.
                    pairCode = RandomStringUtils.random(4, 0, 0, false, false, "0123456789".toCharArray(), PAIR_CODE_RANDOM);
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("access", true);
                    jsonBody.put("type", msg.text());
                    jsonBody.put("pairCode", pairCode);
                    jsonBody.put("confirmState", 0);
                    sessionChannel.writeAndFlush(new TextWebSocketFrame(jsonBody.toString()));
                    // 通知一个新的链接接入, 启动过期计时
                    EventBus.getDefault().post(new PairingNotifier(sessionChannel, true, clients, pairCode));
                    // Schedules this instance's single TimerTask once; a later setup keeps the
                    // running schedule.
                    if (!expiryScheduled) {
                        timer.schedule(expiryTask, 30000, 30000);
                        expiryScheduled = true;
                    }
                }
                // refresh，连接心跳
                if ("refresh".equals(msg.text())) {
                    // The reply carries only the changed flag and the echoed type. The refresh
                    // also keeps the session alive by zeroing missedPings.
                    boolean refresh = DataCenterManager.getInstance().hasChangedUris();
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("hasChanged", refresh);
                    jsonBody.put("type", msg.text());
                    sessionChannel.writeAndFlush(new TextWebSocketFrame(jsonBody.toString()));
                    missedPings = 0;  // reset if refresh ok
                }
                continue;
            }
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("access", false);
            jsonBody.put("type", msg.text());
            sessionChannel.writeAndFlush(new TextWebSocketFrame(jsonBody.toString()));
        }
    }

    /**
     * 客户端连接会触发
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        FileShareLog.info("Client:" + ctx.channel().remoteAddress() + "在线");
    }

    /**
     * 客户端断开会触发
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        FileShareLog.info("Client:" + ctx.channel().remoteAddress() + "掉线");
    }

    /**
     * 捕获异常
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        FileShareLog.error("WebSocketController.exceptionCaught Client: " + ctx.channel().remoteAddress()
                + " Error: " + cause.getCause());
        // Closing the channel drops it from the group and tears down its pipeline, so
        // handlerRemoved then runs the unpairing cleanup.
        ctx.close();
    }

    //当channel中加入ChannelHandler会调用该方法, 只接受第一个客户端
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        Channel incoming = ctx.channel();
        // Only the first channel is admitted. Later channels are logged but stay outside the
        // group, so handleFrame answers them with access false.
        if (clients.size() == 0) {
            clients.add(incoming);
            synchronized (clientAddresses) {
                clientAddresses.put(incoming.remoteAddress().toString().substring(1), null);
            }
        }

        FileShareLog.info("Client:" + incoming.remoteAddress() + "加入");
    }

    //当channel中删除ChannelHandler会调用该方法
    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        Channel incoming = ctx.channel();
        FileShareLog.info("Client:" + incoming.remoteAddress() + "离开");
        // A closed Channel is automatically removed from ChannelGroup,
        // so there is no need to do "clients.remove(ctx.channel());"
        synchronized (clientAddresses) {
            clientAddresses.remove(incoming.remoteAddress().toString().substring(1));
        }


        // Cleanup fires only once the group is empty, so removing a denied channel while the
        // admitted one stays open leaves the pairing in place.
        if (clients.isEmpty()) {
            // 通知配对状态
            EventBus.getDefault().post(new PairingNotifier(incoming, false, clients, pairCode));
            // 主动关闭传输
            UploadTaskManager.getInstance().postChange(null, false);
            synchronized (clientAddresses) {
                clientAddresses.clear();
            }
        }
        // Cleanup
        timer.cancel();
    }


}
