/*
 * Joins a chat room over a WebSocket and shows each incoming text message, both appended to a
 * scrolling TextView and as a toast. The socket's callbacks run on the client's own thread, so
 * onMessage wraps the text in a Bundle under "info" and posts it to a Handler that updates the
 * views on the UI thread. The connection opens in onCreate, sends a login message once the
 * handshake completes and closes in onDestroy.
 */
package com.example.meng.videolive.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.meng.videolive.R;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class ChatActivity extends Activity {
    private Button mSendButton = null;
    private TextView mMessagesView = null;
    private WebSocketWorker webSocketWorker = null;

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. Field
     * initialisers run while the activity is built on the main thread, so handleMessage runs where
     * views may be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Looks the view up again only if it is still null; onCreate normally sets it already.
            if (null == mMessagesView) {
                mMessagesView = (TextView) findViewById(R.id.myinternet_tcpclient_EditText01);
                mMessagesView.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
            // Reads the same "info" key that onMessage writes, and adds a newline so each message
            // gets its own line.
            mMessagesView.append(msg.getData().getString("info") + "\n");

            Toast.makeText(ChatActivity.this, msg.getData().getString("info"), Toast.LENGTH_SHORT).show();
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       setContentView(R.layout.chatroom);
        mSendButton = (Button) findViewById(R.id.myinternet_tcpclient_BtnSend);
        mMessagesView = (TextView) findViewById(R.id.myinternet_tcpclient_EditText01);
        URI uri = null;
        try {
            uri = new URI("ws://www.server.example:7272");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Draft_17 selects the standard RFC 6455 handshake in the Java-WebSocket library.
        webSocketWorker = new WebSocketWorker(uri, new Draft_17());
        // Connects on the socket's own thread; onOpen logs in once the connection stands.
        webSocketWorker.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing here stops the socket thread from posting to the handler after the activity is
        // gone.
        webSocketWorker.close();
    }

    private class WebSocketWorker extends WebSocketClient {

        public WebSocketWorker(URI serverUri, Draft draft) {

            super(serverUri, draft);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        @Override
        public void onMessage(String text) {
            // Hand the incoming text to the UI thread
            Bundle bundle = new Bundle();
            // Text can only cross to the UI thread through the Message, so it is packed into a
            // Bundle under "info".
            bundle.putString("info", text);
            Message message = new Message();
            message.setData(bundle);
            handler.sendMessage(message);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // Sent once per successful connection, with a fixed client name and room id as a JSON
            // login message.
            send("{\"type\":\"login\",\"client_name\":\"test4\",\"room_id\":\"1\"}");
        }
    }
}
