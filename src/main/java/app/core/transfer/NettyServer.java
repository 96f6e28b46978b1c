package app.core.transfer;

import app.api.PairingSocketHandler;
import app.core.util.FileShareLog;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

/**
 * WebSocket server on the given port, with its handshake on "/ws".
 */
public class NettyServer {

    public int port;
    public EventLoopGroup bossGroup;
    public EventLoopGroup workerGroup;
    public ServerBootstrap bootstrap;
    public ChannelFuture bindFuture;
    public boolean started = false;

    public NettyServer(int port) {
        this.port = port;
    }

    public void start() throws Exception {
        // The boss group accepts connections. The worker group serves the accepted channels.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();

        bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ServerChannelInitializer())
                .option(ChannelOption.SO_BACKLOG, 128)          // determining the number of connections queued
                .childOption(ChannelOption.SO_KEEPALIVE, true); // 保持连接


        FileShareLog.info("NettyServer starti--> port: " + port);
        // sync blocks until the bind finishes and rethrows a bind failure, so start fails with it.
        bindFuture = bootstrap.bind(port).sync();
        started = bindFuture.isSuccess();
        // The bind is already complete here, so the listener is notified right away, possibly from
        // an event-loop thread. started is already set on this thread before start returns.
        bindFuture.addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> future) throws Exception {
                started = future.isSuccess();
            }
        });

    }

    /**
     * Shutdown is asynchronous and leaves started unchanged. Does nothing unless start created
     * both groups.
     */
    public void stop() {
        if (null != workerGroup && null != bossGroup) {
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
            FileShareLog.info("NettyServer closed!");
        }
    }

    public boolean isStarted() {
        return started;
    }

    public class ServerChannelInitializer extends ChannelInitializer {

        @Override
        public void initChannel(Channel channel) throws Exception {
            initPipeline((SocketChannel) channel);
        }

        /**
         * Order matters. The codec decodes HTTP, the aggregator joins messages up to 65536 bytes
         * (64 KiB), and the chunked writer comes next. The WebSocket handler then needs an
         * aggregated handshake request.
         */
        public void initPipeline(SocketChannel channel) throws Exception {
            /* Set the pipeline for data processing. The newly obtained channel has a pipeline attached to it. Once the channel creates an event,
            it is processed by the pipeline. The ChannelInitializer class is responsible for initializing the channel's pipeline. */
            ChannelPipeline pipeline = channel.pipeline();

            //用于支持http协议
            pipeline.addLast(new HttpServerCodec());//codec
            //大数据的分段传输handler
            pipeline.addLast(new HttpObjectAggregator(65536));//aggregator
            //chunked writes
            pipeline.addLast(new ChunkedWriteHandler());

            pipeline.addLast(new WebSocketServerProtocolHandler("/ws"));
            // Last in the pipeline, so it receives only what the protocol handler passes on after
            // the upgrade.
            pipeline.addLast(new PairingSocketHandler());

        }
    }

}
