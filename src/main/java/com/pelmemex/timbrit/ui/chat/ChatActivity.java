/*
 * Runs a chat screen between a user and a professional for one request-professional record passed
 * in as JSON. Stored messages are loaded page by page through the REST models, and live messages
 * are exchanged over a socket.io connection. onCreate decodes the record and fills the header,
 * then calls initChat, which builds the list and loads the first page when a room is known, and
 * initSocket, which registers the authentication, join and echo handlers. Outgoing messages go
 * into the shared messageQueue and the visible list, are emitted once the room is joined, and
 * leave the queue when the server echoes one with the same uid. A room is created on the first
 * send if none exists.
 */
package com.pelmemex.timbrit.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Message;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.Room;
import com.pelmemex.timbrit.models.Subcategory;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.services.EventService;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionActivity;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionFormActivity;
import com.pelmemex.timbrit.ui.listing.ProfesionalProfileActivity;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout has its own back_button, which calls onBackPressed, and getShowBackButton returns
 * false for the inherited one.
 */
public class ChatActivity extends TimbritActivity {
    private Button btnSend;
    private Button btnChoice;
    private ImageButton btnSendImage;

    private ImageButton adjImage;

    ImageButton backButton;

    Toolbar toolbar = null;

    private EditText editMessage;
    private RecyclerView chatListView;
    private MessageViewAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    RequestProfessional requestProfessional;
    Room room;
    /**
     * Key under which createIntent stores the record as a JSON string and onCreate reads it back.
     */
    public static final String EXTRA_REQUEST_PRO ="EXTRA_REQUEST_PRO";
    /**
     * Unread count taken from the room field for the viewing side, professional or user; after the
     * first page loads, the list scrolls to this position.
     */
    private int unreadedCount = 0;
    /**
     * Counts messages added at the top by live echoes; this class only increments it, and the
     * getter and setter expose it to other code.
     */
    private int unreadedOffset = 0;
    TextView userName, rubroName;
    CircleImageView userPicture;

    public int getUnreadedCount() {
        return unreadedCount;
    }

    public void setUnreadedCount(int unreadedCount) {
        this.unreadedCount = unreadedCount;
    }

    public int getUnreadedOffset() {
        return unreadedOffset;
    }

    public void setUnreadedOffset(int unreadedOffset) {
        this.unreadedOffset = unreadedOffset;
    }

    @Override
    public Boolean getShowBackButton(){
        return false;
    }

    /**
     * Serialises the record with the repository's toJson, so the extra holds a string that
     * onCreate turns back into a model with fromJson.
     */
    public static Intent createIntent(Context ctx, RequestProfessional requestProfessional){
        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra(EXTRA_REQUEST_PRO, LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().toJson(requestProfessional));
        return intent;
    }


    /**
     * Messages per page request. The skip for a page is page times this, plus offsetCount; for
     * example, page 2 after 3 live messages gives 2*50+3 = 103.
     */
    private final int PAGE_SIZE = 50;
    private int page = 0;
    /**
     * True while a page request is in flight, set by showLoading and cleared by hideLoading; the
     * scroll listener asks for no new page while it is set.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page comes back null or empty, and from then on the scroll listener stops
     * calling nextPage.
     */
    boolean hasMoreMessages = true;
    /**
     * Number of messages inserted at the head of the list after loading began. The query is
     * ordered createdAt DESC, so each newer row pushes older ones down by one. Without this
     * offset, the next page would fetch messages already shown.
     */
    int offsetCount = 0;
    private Boolean hasMore = true;
    /**
     * Lets the jump to the unread position happen only after the first successful page.
     */
    private boolean isFirsLoad = true;

    //Socket
    private Socket mSocket;

    /**
     * Set by loadUser to the current User or, failing that, the current Professional;
     * isProfessional tests which one it is, and its id goes into every socket payload.
     */
    User user = null;

    /**
     * Set by exit so the disconnect handler does not reconnect; onPostResume clears it again.
     */
    Boolean forceDisconnect = false;


    /**
     * Messages sent from this screen whose server echo has not arrived yet, matched by uid. Being
     * static, the list is shared by every instance of this activity and lives on after one is
     * destroyed.
     */
    static ArrayList<Message> messageQueue = new ArrayList<>();

    /**
     * isJoined turns true when the server confirms room:join and false on disconnect or leaveRoom.
     * isUpdatingQueue marks the message:send handler as busy, and an echo handled while it is true
     * is skipped.
     */
    public boolean isUpdatingQueue = false, isJoined = false;

    /**
     * Makes room:readAll go out at most once per activity instance, on the first join
     * confirmation.
     */
    boolean readed = false;

    /**
     * Adapter data, newest first: index 0 is the latest message, which the reversed layout draws
     * at the bottom.
     */
    private ArrayList<Message> messages = new ArrayList<>();

    Boolean isEmiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar holds the name and picture views instead of a title, so the title is blanked
        // and hidden.
        setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        userPicture = (CircleImageView) findViewById(R.id.user_picture);
        userName = (TextView) findViewById(R.id.label_name);
        rubroName = (TextView) findViewById(R.id.label_rubro);

        btnChoice = (Button)findViewById(R.id.cta_choice);
        // Captured for the anonymous listeners below, where this would refer to the listener
        // itself.
        final ChatActivity activity = this;
        // This listener serves the user side; for a professional it is replaced further down with
        // the budget actions.
        btnChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the actions for the current budget. Either callback's success closes the
                // chat, and both error callbacks are ignored.
                TimbritDialog.with(activity).showBudgetActions(requestProfessional.getBudget(), new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        activity.finish();
                    }
                    @Override
                    public void onError(Throwable t) {

                    }
                }, new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        activity.finish();
                    }
                    @Override
                    public void onError(Throwable t) {

                    }
                });

            }
        });

        editMessage = (EditText)findViewById(R.id.edit_message);
        btnSend = (Button)findViewById(R.id.send_message);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no room yet, one is created first. Only after the save returns an id is the
                // text queued without emitting and the room joined. The server's room:join reply
                // then emits the queue. If the save fails, room is cleared so the next tap tries
                // again.
                if (room == null) {
                    createRoom(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            EventService.trackChat(activity, user);
                            sendCurrentMessage(false);
                            joinRoom();

                        }
                        @Override
                        public void onError(Throwable t) {
                            room = null;
                        }
                    });
                } else {
                    // With a room, the text is queued and the whole queue is emitted, including
                    // earlier messages still waiting for their echo.
                    sendCurrentMessage();
                }

            }
        });

        btnSendImage = (ImageButton)findViewById(R.id.send_image);
        btnSendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImage();

            }
        });

        // Must run before the extras are read, since isProfessional and the header choice depend
        // on user.
        loadUser();

        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            requestProfessional = null;
        } else {
            // Restores the record and the room embedded in it, if the JSON carried one; the unread
            // counter comes from the field that belongs to the viewing side.
            if (extras.getString(EXTRA_REQUEST_PRO) != null) {
                requestProfessional = LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().fromJson(extras.getString(EXTRA_REQUEST_PRO));
                room = requestProfessional.getRoom();
                if (room != null) {
                    unreadedCount = isProfessional()?room.getUnreadedProfessional():room.getUnreaded();
                }
            }

            // The header shows the other party: a professional sees the client's name and picture,
            // a user sees the professional's.
            if (isProfessional()) {

                if (requestProfessional.getUser() != null) {
                    userName.setText(requestProfessional.getUser().getName());

                    if (requestProfessional.getUser().getPicture() != null && requestProfessional.getUser().getPicture().getsUrl() != null) {
                        GlideApp.with(this)
                                .load(requestProfessional.getUser().getPicture().getsUrl())
                                .fitCenter()
                                .centerInside()
                                .into(userPicture);
                    }


                } else {
                    // Fallback label when the record carries no user.
                    userName.setText("Usuario");
                }


                // For a professional the button either opens the existing budget (fetched with its
                // validity) or starts a new one in the form, whose result comes back in
                // onActivityResult.
                btnChoice.setText(R.string.action_budget);
                btnChoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Cotizacion de vuelta
                        if (requestProfessional.getBudget() != null) {
                            // Fetches the budget again by id with its validity relation included
                            // before opening it; the loading dialog is dismissed on either
                            // outcome, and an error opens nothing.
                            BaseRepository.Filter filter = new BaseRepository.Filter();
                            filter.getWhere().put("id", requestProfessional.getBudget().getId());
                            filter.getInclude().add("validity");

                            final MaterialDialog dialog = TimbritDialog.with(activity).loading(R.string.loading_data);
                            dialog.show();
                            LoopbackClient.getInstance().getModels().getBugdetRepository().findOne(filter.toMap(), new ObjectCallback<Budget>() {
                                @Override
                                public void onSuccess(Budget object) {
                                    Intent intent = CotizacionActivity.createIntent(activity, object);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }

                                @Override
                                public void onError(Throwable t) {
                                    dialog.dismiss();
                                }
                            });

                        } else {
                            //Cotizacion de ida
                            Intent intent = CotizacionFormActivity.createIntent(activity, requestProfessional);
                            // The form returns the saved budget as JSON, which onActivityResult
                            // reads for this request code.
                            startActivityForResult(intent, CotizacionFormActivity.REQUEST_BUDGET_UPDATED);

                        }

                    }
                });

            } else {
                userName.setText(requestProfessional.getProfessional().getName());
                if (requestProfessional.getProfessional().getPicture() != null && requestProfessional.getProfessional().getPicture().getsUrl() != null) {
                    GlideApp.with(this)
                            .load(requestProfessional.getProfessional().getPicture().getsUrl())
                                                                        .fitCenter()
                            .into(userPicture);

                }
                // Tapping the picture opens the professional's profile.
                userPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = ProfesionalProfileActivity.createIntent(activity, requestProfessional.getProfessional());
                        startActivity(intent);

                    }
                });

            }
            // The second header line is set only when the request has at least one category; it
            // shows the first subcategory's name, or an empty string when there is none.
            Request request = requestProfessional.getRequest();
            if (request.getCategories() != null && request.getCategories().size() > 0) {
                String rubro = "";
                if (request.getSubcategories() != null && request.getSubcategories().size() > 0) {
                    Subcategory subcategory = request.getSubcategories().get(0);
                    rubro = subcategory.getName();
                }
                rubroName.setText(rubro);

            }

        }

        // initChat builds the list and loads a page if a room is known. initSocket only creates
        // the socket and its handlers. The connection starts in onPostResume, or below once a room
        // is found.
        initChat();
        initSocket();

        // When the passed JSON had no room, the record is fetched again with room and request
        // included, so a room on the server is still picked up.
        if (room == null) {
            BaseRepository.Filter filter = new BaseRepository.Filter();
            filter.getWhere().put("id", requestProfessional.getId());
            filter.getInclude().add("room");
            filter.getInclude().add("request");
            LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().findOne(filter.toMap(), new ObjectCallback<RequestProfessional>() {
                @Override
                public void onSuccess(RequestProfessional object) {
                    if (object != null && object.getRoom() != null) {
                        room = object.getRoom();
                        if (room != null) {
                            unreadedCount = isProfessional()?room.getUnreadedProfessional():room.getUnreaded();
                        }
                        // Rebuilds the list for the found room, which also loads its first page.
                        initChat();
                        // A socket that has already authenticated joins the room here.
                        if (mSocket.connected()) {
                            joinRoom();
                        } else {
                            // Connecting leads to authentication, and the authenticated handler
                            // joins the room that is now set.
                            mSocket.connect();
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {

                }
            });
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned budget JSON replaces the one on requestProfessional, so the next tap opens
        // that budget instead of the form.
        if (requestCode == CotizacionFormActivity.REQUEST_BUDGET_UPDATED && resultCode == RESULT_OK) {
            String extraBudget = data.getStringExtra("EXTRA_BUDGET");
            requestProfessional.setBudget(LoopbackClient.getInstance().getModels().getBugdetRepository().fromJson(extraBudget));
        }  else if (TimbritDialog.shouldHandleImagePicker(requestCode, resultCode, data)) {
            ArrayList<Uri> uris = TimbritDialog.onResultImagePicker(this, requestCode, resultCode, data);
            if (uris != null && uris.size() >0) {
                this.sendImages(uris);
            }
        }
    }

    /**
     * Each call finds the list again, sets a reversed vertical layout and creates a new adapter
     * over the same messages list, so messages already loaded stay shown.
     */
    private void initChat() {

        chatListView = (RecyclerView)findViewById(R.id.chat_list);
        chatListView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout draws index 0 at the bottom: the newest message sits at the bottom, and
        // scrolling up reaches older pages.
        linearLayoutManager.setReverseLayout(true);
        chatListView.setLayoutManager(linearLayoutManager);
        adapter = new MessageViewAdapter(this, messages);
        chatListView.setAdapter(adapter);


        swipeRefreshLayout = (android.support.v4.widget.SwipeRefreshLayout)findViewById(R.id.chat_list_swipe);
        // The swipe layout is used only as a loading spinner; pull-to-refresh by the user is
        // disabled.
        swipeRefreshLayout.setEnabled(false);

        chatListView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page when a message near the end of the list reaches the top of the view
                if (!isLoading && messages != null && messages.size() > 0) {
                    // The child under the top-left corner is the highest visible row, the oldest
                    // message on screen.
                    View view =  recyclerView.findChildViewUnder(0, 0);
                    if (view != null) {
                        MessageViewHolder viewHolder = (MessageViewHolder) recyclerView.findContainingViewHolder(view);

                        if (viewHolder != null) {
                            int index = messages.indexOf(viewHolder.getMessage());
                            Log.d("tag", "index: " + index);
                            // Loads the next page when that row is among the last five loaded; for
                            // example, with 50 messages loaded, an index of 45 or more triggers
                            // it.
                            if (index >= messages.size()-5 && room != null && hasMoreMessages) {
                                nextPage();
                            }
                        }
                    }

                }
            }

        });

        if (room != null) {
            initFilter();
            loadMessages();
        }
        // For a user, the budget button is hidden when this record has no budget id, or when the
        // request already has a budget id set.
        if (requestProfessional != null && !isProfessional()) {
            if (requestProfessional.getBudgetId() == null) {
                    btnChoice.setVisibility(View.GONE);
            }
            if (requestProfessional.getRequest() != null && requestProfessional.getRequest().getBudgetId() != null) {
                btnChoice.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Marks every queued message FAILED. The refresh is posted to the list, so it runs on the UI
     * thread.
     */
    public void errorMessageQueue(){
        for (Message message: messageQueue) {
            message.setStatus("FAILED");
        }
        chatListView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

    }

    BaseRepository.Filter filter;
    /**
     * Query for the current room, newest first, PAGE_SIZE rows starting at skip 0; room must be
     * set before this is called.
     */
    public void initFilter() {
        filter =  new BaseRepository.Filter();
        filter.getWhere().put("roomId", room.getId());
        filter.getOrder().add("createdAt DESC");
        filter.setLimit(PAGE_SIZE);
        filter.setSkip(0);

    }


    /**
     * Advances page, recomputes the skip from page and offsetCount, then loads. For example, after
     * two live messages, page 1 gives skip 1*50+2 = 52.
     */
    public void nextPage() {
        if (filter == null) {
            initFilter();
        }

        page ++;
        int newPageSkip = page * PAGE_SIZE;
        newPageSkip += offsetCount;
        filter.setSkip(newPageSkip);
        loadMessages();

    }

    /**
     * Requests the page described by filter. Results are appended to the end of messages, which
     * the reversed layout shows above the older rows already loaded.
     */
    public void loadMessages() {
        showLoading();
        LoopbackClient.getInstance().getModels().getMessageRepository().find(filter, new ListCallback() {
            @Override
            public void onSuccess(List objects) {

                if (objects == null) {
                    hasMoreMessages = false;
                } else {
                    if (objects.size() <= 0) {
                        hasMoreMessages = false;
                    }
                }

                parseMessages(objects);
                hideLoading();
                // On the first load with unread messages, scrolls to the position equal to the
                // unread count, counted from the newest message. The scroll is posted so it runs
                // after the list takes the new data.
                if (isFirsLoad && unreadedCount > 0) {
                    chatListView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatListView.getLayoutManager().scrollToPosition(unreadedCount);

                        }
                    });
                }
                isFirsLoad = false;
                adapter.notifyDataSetChanged();
                hideLoading();

            }

            @Override
            public void onError(Throwable t) {
                hideLoading();
                // The failed page is asked for again on the next scroll.
                page--;
            }
        });

    }

    /**
     * Appends a fetched page, older messages at the end, and refreshes the adapter.
     */
    public void parseMessages(List objects) {
        if (objects.size() >= 0) {
            messages.addAll(objects);
            adapter.notifyDataSetChanged();
        } else {
            hasMore = false;
        }

    }

    /**
     * A signed-in User takes precedence over a Professional; if neither is current, user stays
     * null.
     */
    public void loadUser() {
            if (User.getCurrent() != null) {
                user = User.getCurrent();
            } else if (Professional.getCurrent() != null) {
                user = Professional.getCurrent();
            }
    }

    /**
     * The flag changes at once, while the spinner change is posted to run on the UI thread.
     */
    public void showLoading(){
        isLoading = true;
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

    }
    public void hideLoading(){
        isLoading = false;
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Decides every side-dependent choice in this class: header contents, the unread field, the
     * budget button and the avatar tap.
     */
    public Boolean isProfessional(){
        return user instanceof Professional;
    }


    /**
     * The socket points at the baseUrl string resource. The flow is: connect or reconnect sends
     * authentication, the authenticated event joins the room, and the room:join reply flushes the
     * queue and marks messages read. A malformed URL is only printed, and mSocket stays null.
     */
    public void initSocket() {
        try {
            mSocket = IO.socket(getString(R.string.baseUrl));

            // Sends the stored access token and the user id. One listener serves both connect and
            // reconnect, so every new connection authenticates again.
            final Emitter.Listener onConnect = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String accessToken = LoopbackClient.getInstance().getModels().getUserRepository().getRestAdapter().loadAccessToken();
                    try {
                        mSocket.emit("authentication", new JSONObject().put("id", accessToken).put("userId", user.getId().toString()));
                    } catch (JSONException ignored) {

                    }
                }
            };

            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_RECONNECT, onConnect);

            mSocket.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }
            });
            // Unless exit asked for the disconnect, reconnects at once on the UI thread. isJoined
            // is cleared first, so the next join confirmation flushes the queue again.
            mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    ChatActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isJoined = false;
                            if (!forceDisconnect) {
                                mSocket.connect();
                            }
                        }
                    });

                }
            });

            // Joins only when a room is known; otherwise the room lookup in onCreate or a
            // createRoom callback joins later.
            mSocket.on("authenticated", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (room != null) {
                        joinRoom();
                    }
                }

            });

            // On the first confirmation after each join, re-emits every queued message, so text
            // queued while offline is sent then; readAll is then tried and runs at most once.
            mSocket.on("room:join", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    ChatActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isJoined) {
                                emitMessageQueue();
                            }
                            isJoined = true;
                            readAll();
                        }
                    });

                }
            });

            // Handles echoes of sent messages on the UI thread. A queued message with the same uid
            // is updated in place (id, status, time and read flag) and removed from the queue.
            // Otherwise the echo is a new message and goes in at index 0. Either path adds one to
            // offsetCount and unreadedOffset, keeping page skips aligned.
            mSocket.on("message:send", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    ChatActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isUpdatingQueue) {
                                isUpdatingQueue = true;
                                if (args != null && args.length > 0) {
                                    Boolean createNewMessage = true;
                                    // args[0] carries the message as a JSONObject, which is
                                    // re-parsed through the message repository.
                                    JSONObject rjson = (JSONObject) args[0];
                                    Message newMessage = LoopbackClient.getInstance().getModels().getMessageRepository().fromJson(rjson.toString());
                                    // An incoming message flagged as read marks every loaded
                                    // message as read too.
                                    if (newMessage.getReaded()) {
                                        for (Message msg: messages){
                                            msg.setReaded(true);
                                        }

                                    }
                                    try {
                                        ArrayList<Message> removeQueue = new ArrayList<>();
                                        for (Message message : messageQueue) {
                                            if (newMessage.getUid().equals(message.getUid())) {
                                                createNewMessage = false;
                                                message.setId(newMessage.getId());
                                                message.setStatus(Message.SUCCESS);
                                                message.setCreatedAt(newMessage.getCreatedAt());
                                                message.setReaded(newMessage.getReaded());

                                                messageQueue.remove(message);
                                                offsetCount += 1;
                                                unreadedOffset += 1;
                                                adapter.notifyDataSetChanged();
                                                removeQueue.add(message);
                                            }
                                        }
                                        // The matched entries collected in removeQueue are removed
                                        // again after the loop.
                                        messageQueue.removeAll(removeQueue);
                                    } catch (Exception e) {
                                    }

                                    if (createNewMessage) {
                                        messages.add(0, newMessage);
                                        adapter.notifyDataSetChanged();
                                        offsetCount += 1;
                                        unreadedOffset += 1;
                                    }
                                    isUpdatingQueue = false;
                                }
                                isEmiting = false;

                    }}
                    });
                }
            });



            // Registered before any connection is opened, so the first transport already gets the
            // cookie handling.
            initStickySession();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }


    /**
     * room is assigned before the save finishes. Callers use it only in the callback, once the id
     * is known, and clear it when the save fails, so the next send creates it again.
     */
    private void createRoom(final VoidCallback callback) {
        room = new Room();
        room.setRepository((LoopbackClient.getInstance().getModels().getRoomRepository()));
        // The new room carries the same professional, user, request and record ids as the chat's
        // record.
        room.setProfessionalId(requestProfessional.getProfessionalId());
        room.setUserId(requestProfessional.getUserId());
        room.setRequestId(requestProfessional.getRequestId());
        room.setRequestprofessionalId(requestProfessional.getId());
        room.save(callback);
    }

    /**
     * Asks the server to join. isJoined is set by the server's room:join event, not by this call.
     * With no room it does nothing.
     */
    private void joinRoom(){
        if (room != null) {
            try {
                mSocket.emit("room:join", new JSONObject().put("roomId", room.getId()).put("userId", user.getId()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Tells the server the viewer has read the room's messages; readed is set before the emit, so
     * later calls send nothing.
     */
    private void readAll(){
        if (room != null && !readed) {
            try {
                readed = true;
                mSocket.emit("room:readAll", new JSONObject().put("roomId", room.getId()).put("userId", user.getId()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sent before exit disconnects; isJoined is cleared here without waiting for a reply.
     */
    private void leaveRoom() {
        try {
            if (room != null) {
                mSocket.emit("room:leave", new JSONObject().put("roomId", room.getId()).put("userId", user.getId()));
                isJoined = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Default send path: queues the text and emits the queue at once.
     */
    public void sendCurrentMessage(){
        sendCurrentMessage(true);
    }

    /**
     * Builds a text message from the input with a fresh uid, so its echo can be matched, status
     * SENDING and the current room id; room must be set. Empty input does nothing. When emit is
     * false, the message waits in the queue for the join handler.
     */
    public void sendCurrentMessage(Boolean emit) {
        String textMessage = editMessage.getText().toString();
        if (!TextUtils.isEmpty(textMessage)) {

            Message currentMessage = new Message();
            currentMessage.setUid(Message.createTransactionID());
            currentMessage.setUserId(requestProfessional.getUserId());
            currentMessage.setProfessionalId(requestProfessional.getProfessionalId());
            currentMessage.setRequestId(requestProfessional.getRequestId());
            currentMessage.setRequestprofessionalId(requestProfessional.getId());
            currentMessage.setRoomId(room.getId());
            currentMessage.setText(textMessage);
            currentMessage.setStatus("SENDING");
            currentMessage.setType("text");
            currentMessage.setOwnerId(user.getId());
            // requestStatus defaults to request and becomes the budget's status when a budget
            // exists.
            currentMessage.setRequestStatus("request");

            if (requestProfessional.getBudget() != null) {
                currentMessage.setRequestStatus(requestProfessional.getBudget().getStatus());
            }

            messageQueue.add(currentMessage);
            messages.add(0, currentMessage);
            adapter.notifyDataSetChanged();

            editMessage.setText("");

            if (emit) {
                emitMessageQueue();
            }

        }
    }

    /**
     * Queues an image message with placeholder text, status UPLOADING and the local Uri, and shows
     * it at once; it is not emitted here. With no room, roomId stays unset and emitMessageQueue
     * fills it later.
     */
    public void sendImageMessage(Uri image) {
        String textMessage = "\uD83D\uDCF7 Imagen";

        Message currentMessage = new Message();
        currentMessage.setUid(Message.createTransactionID());
        currentMessage.setUserId(requestProfessional.getUserId());
        currentMessage.setProfessionalId(requestProfessional.getProfessionalId());
        currentMessage.setRequestId(requestProfessional.getRequestId());
        currentMessage.setRequestprofessionalId(requestProfessional.getId());
        if (room != null) {
            currentMessage.setRoomId(room.getId());
        }
        currentMessage.setText(textMessage);
        currentMessage.setStatus("UPLOADING");
        currentMessage.setType("image");
        currentMessage.setOwnerId(user.getId());
        currentMessage.setRequestStatus("request");
        currentMessage.setImageUri(image);

        if(requestProfessional.getBudget() != null) {
            currentMessage.setRequestStatus(requestProfessional.getBudget().getStatus());
        }

        messageQueue.add(currentMessage);
        messages.add(0,currentMessage);
        adapter.notifyDataSetChanged();

    }

    public void updateAdapter(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Emits every queued message that is ready, without removing any. Image messages wait while
     * isUploading is true. A missing roomId is filled from room when one exists. Removal happens
     * only in the echo handler, so a message still queued is sent again on the next call.
     */
    public void emitMessageQueue() {
        for (Message message: messageQueue) {
            try {
                Boolean ready = true;
                if ("image".equals(message.getType())) {
                    if (message.isUploading()){
                        ready = false;
                    }

                }
                if (message.getRoomId() == null) {
                    if (room != null) {
                        message.setRoomId(room.getId());
                    }
                }
                if (ready) {
                    String messageJSON = LoopbackClient.getInstance().getModels().getMessageRepository().toJson(message);
                    mSocket.emit("message:send", new JSONObject(messageJSON));
                }
            } catch (JSONException e)  {
                e.printStackTrace();
            }
        }

    }

    public void chooseImage(){
        // The picker's result comes back in onActivityResult, where shouldHandleImagePicker picks
        // it out.
        TimbritDialog.showImagePicker(this, 1);
    }

    /**
     * One image message per chosen Uri, in the order returned.
     */
    public void sendImages(ArrayList<Uri> images) {
        for (Uri image : images) {
            sendImageMessage(image);
        }

    }

    //Usamos el Messagequeue para cargar imágenes y enviar los mensajjes
    public void updateMessageImagesQueue() {
        // Without a room, one is created and joined, and the join reply emits the queue, including
        // ready images. With a joined room the queue is emitted directly; otherwise nothing is
        // sent until the next join confirmation.
        if (room == null) {
            final ChatActivity activity = this;
            createRoom(new VoidCallback() {
                @Override
                public void onSuccess() {
                    EventService.trackChat(activity, user);
                    joinRoom();
                }
                @Override
                public void onError(Throwable t) {
                    room = null;
                }
            });

        }else if (isJoined) {
            emitMessageQueue();
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        forceDisconnect = false;
        if (!mSocket.connected()) {
            mSocket.connect();
        }
    }

    @Override
    protected void onDestroy() {
        // exit marks the disconnect as intended, leaves the room and closes the socket, so the
        // disconnect handler does not reconnect.
        super.onDestroy();
        exit();
    }

    public void exit() {
        forceDisconnect = true;
        leaveRoom();
        mSocket.disconnect();
    }


    /**
     * Latest Set-Cookie values from a polling response; null until one arrives, and then sent with
     * later transport requests.
     */
    List<String> cookies = null;
    // Keeps the session cookie from polling and sends it with later requests
    private void initStickySession() {

        // The manager emits transport for each transport it creates, so every new polling or
        // websocket transport gets these hooks.
        mSocket.io().on("transport", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                final Transport transport = (Transport)args[0];

                // A websocket transport adds the saved cookies to its handshake request, once, if
                // any were captured.
                if (transport.name.equalsIgnoreCase("websocket")) {

                    transport.once(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            Map<String, List<String>> headers = (Map<String, List<String>>)args[0];

                            if (cookies != null)
                                headers.put("Cookie", cookies);
                        }
                    });
                }


                // For polling, reads Set-Cookie from the first response. Once a cookie is known,
                // it is added to every later request on that same transport.
                if (transport.name.equalsIgnoreCase("polling")) {

                    transport.once(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            Map<String, List<String>> headers = (Map<String, List<String>>)args[0];

                            if (headers != null && headers.containsKey("Set-Cookie")) {
                                cookies = headers.get("Set-Cookie");
                            }

                            if (cookies != null) {
                                transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                                    @Override
                                    public void call(Object... args) {

                                        Map<String, List<String>> headers = (Map<String, List<String>>)args[0];

                                        headers.put("Cookie", cookies);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }



}
