/*
 * Shows one conversation screen, either a one-to-one chat or a multi-user room; onCreate picks the
 * mode by testing whether the jid contains "conference" and has no resource part. onCreate wires
 * the views, the shared audio player and, for rooms only, the member drawer and navigation menu,
 * then setupInputPane builds the text, emoji, send and hold-to-record controls. onResume restores
 * the draft, loads history, sends read receipts and registers for service events, which onEvent
 * dispatches by integer code into posted runnables. Much state is static (jid, contact, mucChat,
 * messageInput, chatAdapter, the player and its views), so the public static helpers can reach it
 * without an instance, and each new onCreate overwrites it. Outgoing text goes to MelodyService or
 * the room object; images and voice notes become ChatMessage objects saved through MessageStore,
 * and the adapter re-reads the message list through loadMessages.
 */
package org.alvenex.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appeaser.sublimenavigationviewlibrary.OnNavigationMenuEventListener;
import com.appeaser.sublimenavigationviewlibrary.SublimeBaseMenuItem;
import com.appeaser.sublimenavigationviewlibrary.SublimeMenu;
import com.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.callback.AnimCallBack;
import com.daasuu.library.drawer.BitmapDrawer;
import com.daasuu.library.drawer.SpriteSheetDrawer;
import com.daasuu.library.drawer.TextDrawer;
import com.daasuu.library.util.Util;
import com.daasuu.library.util.WindowSize;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.alvenex.R;
import org.alvenex.android.AppExitHelper;
import org.alvenex.android.ListItem;
import org.alvenex.android.ContactListItem;
import org.alvenex.android.MessageStore;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.MemberAdapter.RosterFragment;
import org.alvenex.android.MemberAdapter.chatlist.ChatEntry;
import org.alvenex.android.MemberAdapter.chatlist.ChatListFragment;
import org.alvenex.android.MemberAdapter.profail.PageProfailShow;
import org.alvenex.android.activity.AnimButton;
import org.alvenex.android.activity.filetransfer.SendToActivity;
import org.alvenex.android.activity.util.ViewUtils;
import org.alvenex.android.adapters.ContactAdapter;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.emoji.EmojiEditText;
import org.alvenex.android.emoji.EmojiPopup;
import org.alvenex.android.emoji.listeners.OnEmojiBackspaceClickListener;
import org.alvenex.android.emoji.listeners.OnEmojiClickListener;
import org.alvenex.android.emoji.listeners.OnEmojiPageChangeListener;
import org.alvenex.android.emoji.listeners.OnKeyboardCloseListener;
import org.alvenex.android.emoji.listeners.OnKeyboardOpenListener;
import org.alvenex.android.emoji.listeners.OnKeyboardRequestListener;
import org.alvenex.android.emoji.model.EmojiItem;
import org.alvenex.android.listeners.PacketHandler;
import org.alvenex.android.listeners.RoomParticipantListener;
import org.alvenex.android.mass.DataFormActivity;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.MucDialogs;
import org.alvenex.android.mass.FileHelper;
import org.alvenex.android.mass.service;
import org.alvenex.android.mymenu.CircleTransform;
import org.alvenex.android.popup.ActionMenu;
import org.alvenex.android.popup.ActionMenuItem;
import org.alvenex.android.room.AffiliationDialogListener;
import org.alvenex.android.room.Owner;
import org.alvenex.android.room.RoomMemberAdapter;
import org.alvenex.android.room.SubjectActivity;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.EventListener;
import org.alvenex.android.talk.MeloDyTalkApp;
import org.alvenex.android.vrvbnm.CustomTextView;
import org.alvenex.android.vrvbnm.ScrollToEndButton;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;

public class ActivityChatDetails extends android.support.v7.app.AppCompatActivity implements AbsListView.OnScrollListener, EventListener {

    /**
     * Preferences file "com.MeloDyTalk.block", opened in onCreate; unblocking from the options
     * menu removes the "jid_<local part>" key from it.
     */
    public static SharedPreferences blockPrefs;
    /**
     * Created in onCreate on the main thread. It drives the 500 ms audio progress loop and the
     * timed steps of playIntroAnimations; callers check it for null so nothing is posted before
     * onCreate.
     */
    private static Handler uiHandler;
    /**
     * The only MediaPlayer for voice playback. onCreate creates it and onDestroy releases and
     * nulls it, so a static call after destroy ends in the NullPointerException catches around it.
     */
    private static MediaPlayer audioPlayer;
    /**
     * True while audioPlayer holds a prepared source that start() can resume. stopAudio clears it,
     * so the next play press goes through playAudio(null) and reloads audioPath from scratch.
     */
    private static boolean audioPrepared = true;
    /**
     * Conversation address from the launching intent's "jid" extra; the unread-chats dialog can
     * reassign it when switching rooms in place.
     */
    private static String jid = "";
    /**
     * The most recently created instance, set in onCreate; the static helpers use it as the
     * Context for animations, popup menus, the clipboard and notices.
     */
    private static Activity activityInstance;
    private static MelodyService melodyService;
    private static SharedPreferences prefs;
    private static LinearLayout playerLayout;
    private static SeekBar mediaSeekBar;
    /**
     * Path of the last clip played; playAudio(null) replays this file when the player is no longer
     * prepared.
     */
    private static String audioPath = "";
    private static SuperToast recordHintToast;
    /**
     * Set when a member chat is opened from the room drawer; onBackPressed then relaunches the
     * room's bare address instead of plain back navigation, and clears the flag.
     */
    private static boolean openedFromMucNav;
    private static EmojiEditText messageInput;
    /**
     * Member for the current conversation. It is non-null after onCreate because a placeholder
     * Member is registered in AppState.members when none is found.
     */
    private static Member contact;
    private static ListView messageList;
    /**
     * Options menu captured in onCreateOptionsMenu; inflateMenu clears and refills it whenever
     * selection mode or block state changes.
     */
    private static Menu menu;
    /**
     * True for a room conversation; it selects the send path, the menu resource, the drawer and
     * whether chat-state notifications are sent.
     */
    private static boolean isMuc;
    /**
     * Room object for jid, looked up in the service's room map; it stays null when the room has
     * not been joined.
     */
    private static MultiUserChat mucChat;
    private static TextView runTimeText;
    private static TextView totalTimeText;
    private static ImageView playButton;
    /**
     * Used both as the intent extra key for a serialized Member and as the transition name of the
     * input pane.
     */
    public static String contactKey = "org.alvenex.android.adapter.Contact";
    public static String toolbarTransitionKey = "org.alvenex.android.adapter.Contactz";
    public static ChatListAdapter chatAdapter;
    /**
     * Own nickname in the room, read from mucChat in onCreate; passed with every outgoing room
     * message and stored on outgoing room voice and image messages.
     */
    public static String myNickname = "";
    /**
     * Playback position in milliseconds, refreshed on each progress tick; updateAudioProgress
     * shows durationMs minus this value as the remaining time.
     */
    public static double currentPositionMs;
    public static double durationMs;
    public static double pausedPositionMs;
    /**
     * Self-rescheduling tick: updateAudioProgress posts it again 500 ms later, so the loop runs
     * until some path removes it from uiHandler (pause, cancel, stopAudio, onDestroy).
     */
    private static final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateAudioProgress();
        }
    };
    /**
     * single in normal use; multi while messages are being selected, which makes inflateMenu load
     * the select_messages menu and makes Back leave selection first. clearSelection resets it.
     */
    public static ChatMode chatMode = ChatMode.single;
    /**
     * Texture view hosting the sprite containers; sparkleSprites is attached in onCreate,
     * floatSprites and titleSprites only during the nickname animation.
     */
    private FPSTextureView animationView;
    /**
     * Runs spawnSparkle five times every 100 ms during the nickname animation; a background thread
     * cancels and nulls it after 5 seconds.
     */
    private Timer sparkleTimer;
    private Bitmap sparkleBitmap;
    private android.support.v7.app.ActionBar actionBar;
    private AnimButton sendButton;
    private ViewGroup rootView;
    private EmojiPopup emojiPopup;
    private ImageView cancelAudioButton;
    private believe.cht.fadeintextview.TextView statusText;
    private View recordPanel;
    private View slideText;
    private ScrollToEndButton scrollFab;
    private Timer recordTimer;
    private CustomTextView uploadTitleView;
    private ImageView fogImage;
    private ImageView rocketImage;
    private RelativeLayout rocketLayout;
    private ImageView rocketSmokeImage;
    private Animation shakeAnim;
    private ImageView snowImage;
    private Animation bottomTopAnim;
    private Animation fromPosToUpAnim;
    private Animation fogAnim;
    private Animation topBottomSmallAnim;
    private Animation fixPosAnim;
    private Animation fadeOutAnim;
    private Toolbar toolbar;
    private ImageView smileButton;
    private ListView drawerList;
    private RoomMemberAdapter roomMemberAdapter;
    private DrawerLayout drawerLayout;
    private SublimeNavigationView navigationView;
    private TextView roleText;
    private TextView nameText;
    private TextView recordingTimeText;
    private TextView slideToCancelText;
    private ImageView recordingImage;
    private ImageView nameEditButton;
    private ImageView avatarImage;
    private ImageView attachButton;
    CoordinatorLayout snackbarLayout;
    MediaRecorder recorder;
    int sentCount = 0;
    private boolean openedFromMain = false;
    /**
     * Holds the nickname text particle during the nickname animation.
     */
    private Container titleSprites = new Container();
    /**
     * Holds the parabolic icon particles; each one removes itself when it reaches the bottom edge.
     */
    private Container floatSprites = new Container();
    /**
     * Grid of looping sparkle sprites filled by startSparkles and emptied 4 seconds into
     * playIntroAnimations.
     */
    private Container sparkleSprites = new Container();
    private String nickname = "";
    /**
     * True only while the user drags the seek bar, so only user drags cause seekTo; the progress
     * loop's own setProgress calls happen while it is false and do not seek.
     */
    private boolean seeking = false;
    private List<ChatMessage> messages = new ArrayList<>();
    private boolean typingState = false;
    /**
     * True once the input has been emptied; the send button's touch handler treats presses as
     * voice recording only while it is true. It starts false, so until the watcher first sees
     * empty text a press is just a click.
     */
    private boolean inputEmpty = false;
    /**
     * Pointer position where the slide-to-cancel drag began; -1 means tracking has not started for
     * this press.
     */
    private float slideStartX = -1.0F;
    /**
     * Leftward drag distance in pixels past which recording is cancelled; dpToPx(80) yields 80,
     * and the value is recomputed when slide tracking starts.
     */
    private float cancelThreshold = dpToPx(80.0F);
    /**
     * SystemClock.uptimeMillis() at recording start; uptime does not jump when the wall clock is
     * changed.
     */
    private long recordStartTime = 0L;
    /**
     * RecordingTimerTask writes elapsedMs as uptime minus recordStartTime and totalMs as baseMs
     * plus elapsedMs.
     */
    long elapsedMs = 0L;
    long baseMs = 0L;
    /**
     * Current recording's name, the millisecond time as text; the file is "/Chat All
     * New/Audio/Sent/<name>.3gpp" under external storage.
     */
    private String audioFileName = "";
    /**
     * Cleared after a slide cancel so the following ACTION_UP does not run the stop-and-send path
     * again; set back to true on the next ACTION_DOWN.
     */
    private boolean recordCancelable = true;
    long totalMs = 0L;
    /**
     * Toggles the attach button, the send button state and the typing notification as the input
     * goes between empty and non-empty.
     */
    private TextWatcher messageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // State 1 for empty input, 2 for text; the touch handler below decides recording by
            // inputEmpty, not by this state.
            ActivityChatDetails.this.sendButton.setState(s.length() == 0 ? 1 : 2);
            // Non-empty text: the attach button slides out only if it was still shown, so later
            // keystrokes do not replay the animation.
            if (s != null && s.length() > 0) {
                ActivityChatDetails.this.inputEmpty = false;
                Animation animation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.push_left_out);
                if (ActivityChatDetails.this.attachButton.getVisibility() != View.GONE) {
                    ActivityChatDetails.this.attachButton.startAnimation(animation);
                }

                ActivityChatDetails.this.attachButton.setVisibility(View.GONE);
                // typingState makes "composing" go out once per non-empty stretch, not on every
                // keystroke; rooms never send chat states.
                if (!ActivityChatDetails.this.typingState && !ActivityChatDetails.isMuc) {
                    ActivityChatDetails.this.typingState = true;
                    ActivityChatDetails.melodyService.setChatState(MelodyService.accountJid, ActivityChatDetails.contact.jid, ChatState.composing);
                }
            } else {
                // Input emptied: bring the attach button back and, if composing was announced,
                // send "active" once.
                ActivityChatDetails.this.inputEmpty = true;
                Animation animation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.pull_in_left);
                ActivityChatDetails.this.attachButton.startAnimation(animation);
                if (ActivityChatDetails.this.attachButton.getVisibility() != View.VISIBLE) {
                    ActivityChatDetails.this.attachButton.setVisibility(View.VISIBLE);
                }

                if (ActivityChatDetails.this.typingState && !ActivityChatDetails.isMuc) {
                    ActivityChatDetails.this.typingState = false;
                    ActivityChatDetails.melodyService.setChatState(MelodyService.accountJid, ActivityChatDetails.contact.jid, ChatState.active);
                }
            }

        }
    };
    /**
     * Shared by the play/pause and close buttons of the player panel, told apart by view id.
     */
    private View.OnClickListener audioButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.play_audio:
                    try {
                        // Pausing removes the pending tick first so the seek bar and
                        // remaining-time text freeze at the pause point.
                        if (ActivityChatDetails.audioPlayer.isPlaying()) {
                            if (ActivityChatDetails.uiHandler != null) {
                                ActivityChatDetails.uiHandler.removeCallbacks(ActivityChatDetails.progressRunnable);
                            }

                            ActivityChatDetails.audioPlayer.pause();
                            ActivityChatDetails.playButton.setImageResource(R.drawable.ic_fab_play);
                        } else if (ActivityChatDetails.audioPrepared) {
                            ActivityChatDetails.audioPlayer.start();
                            ActivityChatDetails.playButton.setImageResource(R.drawable.ic_fab_paus);
                            ActivityChatDetails.updateAudioProgress();
                        } else {
                            ActivityChatDetails.playAudio(null);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.cancel_audio:
                    try {
                        // Pressed during playback it stops everything via stopAudio, which also
                        // hides the panel; when not playing it only slides the panel away and
                        // leaves the player state alone.
                        if (ActivityChatDetails.audioPlayer.isPlaying()) {
                            if (ActivityChatDetails.uiHandler != null) {
                                ActivityChatDetails.uiHandler.removeCallbacks(ActivityChatDetails.progressRunnable);
                            }

                            ActivityChatDetails.this.stopAudio();
                            ActivityChatDetails.playButton.setImageResource(R.drawable.ic_fab_play);
                        } else {
                            Animation animation = AnimationUtils.loadAnimation(ActivityChatDetails.activityInstance, R.anim.slide_upaudio);
                            ActivityChatDetails.playerLayout.startAnimation(animation);
                            ActivityChatDetails.playerLayout.setVisibility(View.GONE);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * When a clip finishes, stopAudio hides the panel, resets the player and clears audioPrepared.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            ActivityChatDetails.this.stopAudio();
        }
    };
    /**
     * Returning false tells MediaPlayer the error was not handled, so it then calls the completion
     * listener and the error also ends in stopAudio.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };
    /**
     * Seeks only during a user drag (seeking true); the loop's own setProgress calls leave seeking
     * false and do not seek.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (ActivityChatDetails.this.seeking) {
                ActivityChatDetails.audioPlayer.seekTo(progress);
                Log.i("OnSeekBarChangeListener", "onProgressChanged");
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            ActivityChatDetails.this.seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ActivityChatDetails.this.seeking = false;
        }
    };

    /**
     * Rebuilds the room member list on each drawer open. The thread does nothing but post to the
     * UI thread, so adapter creation, loadMembers and setAdapter all run on the main thread.
     */
    private void reloadMembers() {
        (new Thread() {
            @Override
            public void run() {
                ActivityChatDetails.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityChatDetails.this.roomMemberAdapter = new RoomMemberAdapter(ActivityChatDetails.this, MelodyService.accountJid, ActivityChatDetails.contact.jid);
                        ActivityChatDetails.this.roomMemberAdapter.loadMembers();
                        ActivityChatDetails.this.roomMemberAdapter.notifyDataSetChanged();
                        ActivityChatDetails.this.drawerList.setAdapter(ActivityChatDetails.this.roomMemberAdapter);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the navigation header from the own occupant: role text, nickname, cached room avatar
     * and the unread badge. Example: affiliation "admin" shows the admin label and makes items 2
     * and 3 with separators 92 and 93 visible; "owner" also shows items 1 and 15 and separators 91
     * and 25. Nothing here hides them again.
     */
    private void updateOccupantInfo() {
        if(mucChat != null) {
            // The own occupant key is the room address plus "/" plus own nickname; with no such
            // occupant only the nickname, avatar and badge are updated.
            Occupant occupant = mucChat.getOccupant(mucChat.getRoom() + "/" + mucChat.getNickname());
            SublimeMenu navMenu = this.navigationView.getMenu();
            if(occupant != null) {
                if(occupant.getAffiliation() != null && occupant.getAffiliation().equals("owner")) {
                    this.roleText.setText(this.getString(R.string.owner));
                }

                else if(occupant.getAffiliation() != null && occupant.getAffiliation().equals("admin")) {
                    this.roleText.setText(this.getString(R.string.admin));
                }

                else if(occupant.getAffiliation() != null && occupant.getAffiliation().equals("none")) {
                    this.roleText.setText(this.getString(R.string.participant));
                }

                else if(occupant.getAffiliation() != null && occupant.getAffiliation().equals("member")) {
                    this.roleText.setText(this.getString(R.string.member));
                }

                else if(occupant.getAffiliation() != null) {
                    this.roleText.setText(occupant.getAffiliation().toString());
                }

                // Uses contains rather than equals, so the owner test runs first and any value
                // containing "owner" gets the full owner set.
                if(occupant.getAffiliation() != null) {
                    if(occupant.getAffiliation().contains("owner")) {
                        navMenu.getMenuItem(R.id.text_with_badge_item_1).setVisible(true);
                        navMenu.getMenuItem(R.id.text_with_badge_item_2).setVisible(true);
                        navMenu.getMenuItem(R.id.text_with_badge_item_3).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_91).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_92).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_93).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_25).setVisible(true);
                        navMenu.getMenuItem(R.id.text_with_badge_item_15).setVisible(true);
                    } else if(occupant.getAffiliation().contains("admin")) {
                        navMenu.getMenuItem(R.id.text_with_badge_item_2).setVisible(true);
                        navMenu.getMenuItem(R.id.text_with_badge_item_3).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_92).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_93).setVisible(true);
                    }
                }
            }

            this.nameText.setText(mucChat.getNickname());
            // Room avatar is a cached file named by contact.jid in imageCacheDir; it is loaded
            // only if present, resized to 100x100 and cropped to a circle.
            String avatarPath = StoragePaths.imageCacheDir + "/"
                    + contact.jid;
            final File roomAvatarFile = new File(avatarPath);
            if (roomAvatarFile.exists()) {

                Picasso.with(ActivityChatDetails.this)
                        .load(roomAvatarFile)
                        .resize(100, 100)
                        .transform(new CircleTransform())
                        .into(avatarImage);
            }
            // Badge title is the red total of unread messages, such as "(7)"; the hint counts
            // chats with unread messages.
            String summary = getUnreadChatsSummary();
            SpannableStringBuilder sb = new SpannableStringBuilder();
            SpannableString redSpannable = new SpannableString(unreadCountText());
            redSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, unreadCountText().length(), 0);
            sb.append(redSpannable);

            // Failures while setting the badge item are ignored.
            try {
                navMenu.getMenuItem(R.id.text_with_badge_item_11).setTitle(sb);
                navMenu.getMenuItem(R.id.text_with_badge_item_11).setHint(summary);
            } catch (Exception ignored) {

            }
        }
    }


    /**
     * Tiles the screen below the status bar with looping sparkle sprites in 60 dp cells. Example:
     * 1080 px wide at 3x density gives 180 px cells, 1080/180 = 6 columns, and the inclusive loop
     * draws 7 columns so the edge is covered. Each sprite cuts the sheet into 13 equal frames and
     * animates at a random frequency of 1, 2 or 3.
     */
    private void startSparkles() {
        Bitmap sheet = BitmapFactory.decodeResource(this.getResources(), R.drawable.spritesheet_sparkle);
        float sw = WindowSize.width(this);
        float sh = WindowSize.height(this) - WindowSize.statusBarHeight(this);
        int length = (int)(Util.convertDpToPixel(60.0F, this));
        int columns = (int)(sw / length);
        int rows = (int)(sh / length);

        for(int xi = 0; xi <= columns; ++xi) {
            for(int yi = 0; yi <= rows; ++yi) {
                SpriteSheetDrawer drawer = new SpriteSheetDrawer(sheet, sheet.getWidth() / 13, sheet.getHeight(), 13, 13).spriteLoop(true).frequency((int)(Math.random() * 3.0D + 1.0D));
                DisplayObject particle = new DisplayObject();
                particle.with(drawer).tween().transform(xi * length, yi * length).end();
                this.sparkleSprites.addChild(particle);
            }
        }

    }

    /**
     * Hides the soft keyboard only if some view has focus; the window token comes from that view.
     */
    @SuppressLint({"WrongConstant"})
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu. Otherwise it refills it with
     * select_messages in selection mode, muc_chat for rooms, or chat for one-to-one, where the
     * block item reads block or unblock according to isBlocked on the jid's local part.
     */
    private void inflateMenu() {
        if (menu != null) {
            menu.clear();
            MenuInflater inflater = this.getMenuInflater();
            if (chatMode == ChatMode.multi) {
                inflater.inflate(R.menu.select_messages, menu);
            } else if (isMuc) {
                try {
                    inflater.inflate(R.menu.muc_chat, menu);
                    // Any exception here, such as a null mucChat, is swallowed once the room menu
                    // has been inflated.
                    mucChat.getOccupant(mucChat.getRoom() + "/" + mucChat.getNickname()).getAffiliation();
                } catch (Exception ignored) {
                }
            } else {
                inflater.inflate(R.menu.chat, menu);
                // Addresses on the conference domain hide the block item; the rest show a block or
                // unblock title.
                if (jid.contains("@conference.messenger.example")) {
                    menu.findItem(R.id.block).setVisible(false);
                } else {
                    MenuItem blockItem;
                    if (isBlocked(StringUtils.parseName(jid))) {
                        blockItem = menu.findItem(R.id.block);
                        blockItem.setTitle(R.string.unblockz);
                    } else {
                        blockItem = menu.findItem(R.id.block);
                        blockItem.setTitle(R.string.blockz);
                    }
                }
            }

            // Passes the rebuilt menu to the framework's own options-menu handling.
            super.onCreateOptionsMenu(menu);
        }

    }

    /**
     * One-to-one only, posted through melodyService: composing shows the writing text, play shows
     * the voice-recording text, otherwise the last-seen string if it contains the last-seen
     * phrase, else the presence text. Rooms just clear the action bar subtitle.
     */
    private void updateStatusText() {
        if (!isMuc) {
            melodyService.post(new Runnable() {
                @Override
                public void run() {
                    Roster roster = melodyService.getRoster(MelodyService.accountJid);
                    if (roster != null) {
                        ChatState chatState = roster.getChatState(ActivityChatDetails.contact.jid);
                        if (chatState != null && chatState == ChatState.composing) {
                            ActivityChatDetails.this.statusText.setText(ActivityChatDetails.this.getString(R.string.Writenow));
                        } else if (chatState != null && chatState == ChatState.play) {
                            ActivityChatDetails.this.statusText.setText(ActivityChatDetails.this.getString(R.string.VoiceRecorder));
                        } else {
                            String status = melodyService.getLastSeen(MelodyService.accountJid, ActivityChatDetails.contact.jid);
                            if (status.contains(ActivityChatDetails.this.getString(R.string.Thelasttimetheclockappeared))) {
                                ActivityChatDetails.this.statusText.setText(status);
                            } else {
                                Presence presence = melodyService.getPresence(MelodyService.accountJid, ActivityChatDetails.contact.jid);
                                ActivityChatDetails.this.statusText.setText(ActivityChatDetails.this.presenceText(presence));
                            }
                        }
                    }

                }
            });
        } else {
            this.actionBar.setSubtitle("");
        }
    }

    /**
     * Binds the emoji popup to rootView and messageInput, so it must run after setupInputPane has
     * found both. The smile icon switches to a keyboard icon when the keyboard opens and back when
     * it closes; a keyboard request dismisses the popup.
     */
    private void initEmojiPopup() {
        this.emojiPopup = EmojiPopup.Builder.create(this.rootView).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View v) {
            }
        }).setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiItem emoji) {
            }
        }).setOnKeyboardOpenListener(new OnKeyboardOpenListener() {
            @Override
            public void onKeyboardOpen() {
                ActivityChatDetails.this.smileButton.setImageResource(R.drawable.ic_msg_panel_kb);
            }
        }).setOnEmojiPageChangeListener(new OnEmojiPageChangeListener() {
            @Override
            public void onEmojiPageChange(int position) {
            }
        }).setOnKeyboardCloseListener(new OnKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                ActivityChatDetails.this.smileButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            }
        }).setOnKeyboardRequestListener(new OnKeyboardRequestListener() {
            @Override
            public void onKeyboardRequest() {
                ActivityChatDetails.this.emojiPopup.dismiss();
            }
        }).setEditText(messageInput);
    }

    /**
     * Reads pref "imgchatx": any value containing "@" (the default) means the built-in drawable;
     * anything else is a content URI resolved to a file path and decoded as the window background.
     * A missing file or OutOfMemoryError falls back to the built-in drawable; other failures leave
     * the background unchanged.
     */
    private void applyBackground() {
        try {
            String background = prefs.getString("imgchatx", "@");
            if (background.toString().contains("@")) {
                try {
                    this.getWindow().getDecorView().setBackgroundResource(R.drawable.background_hd);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                Uri photoUri = Uri.parse(background.toString());
                File chatImage = new File(ChatSource.getFilePath(this, photoUri));
                if (chatImage.exists()) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(chatImage.getAbsolutePath());
                        // The picked image is set on the window, while the built-in one is set on
                        // the decor view.
                        this.getWindow().setBackgroundDrawable(new BitmapDrawable(this.getResources(), bitmap));
                        return;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        this.getWindow().getDecorView().setBackgroundResource(R.drawable.background_hd);
                        return;
                    }
                }

                try {
                    this.getWindow().getDecorView().setBackgroundResource(R.drawable.background_hd);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Launches one moderator-icon particle from the bottom-left corner on a parabola: x
     * acceleration random in [15, 22), initial y velocity in [-65, -50), so it arcs up and right.
     * It removes itself from floatSprites when it hits the bottom, keeping the container from
     * growing.
     */
    private void spawnSparkle() {
        final DisplayObject particle = new DisplayObject();
        particle.with(new BitmapDrawer(this.sparkleBitmap).dpSize(this)).parabolic().transform(0.0F, this.animationView.getHeight()).reboundBottom(false).accelerationX((float)(Math.random() * 7.0D + 15.0D)).initialVelocityY((float)(Math.random() * 15.0D + -65.0D)).bottomHitCallback(new AnimCallBack() {
            @Override
            public void call() {
                ActivityChatDetails.this.floatSprites.removeChild(particle);
            }
        }).end();
        this.floatSprites.addChild(particle);
    }

    /**
     * The first tick comes after one second, so the display changes from 00:00 to 00:01 only after
     * a full second. The vibration marks the start of recording.
     */
    private void startRecordTimer() {
        this.recordStartTime = SystemClock.uptimeMillis();
        this.recordTimer = new Timer();
        this.recordTimer.schedule(new RecordingTimerTask(), 1000L, 1000L);
        this.vibrate();
    }

    /**
     * Cancels the tick timer. It resets the display and vibrates only if the display is not
     * already 00:00.
     */
    private void stopRecordTimer() {
        if (this.recordTimer != null) {
            this.recordTimer.cancel();
        }

        if (!this.recordingTimeText.getText().toString().equals("00:00")) {
            this.recordingTimeText.setText("00:00");
            this.vibrate();
        }

    }

    /**
     * Short 200 ms buzz; exceptions such as a missing vibrator service are only logged.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * stop() followed by reset() returns the player to the idle state, which is needed before
     * playAudio can call setDataSource again. It also hides the panel, resets the icon and seek
     * bar and ends the progress loop.
     */
    private void stopAudio() {
        Animation animation = AnimationUtils.loadAnimation(activityInstance, R.anim.slide_upaudio);
        playerLayout.startAnimation(animation);
        playerLayout.setVisibility(View.GONE);
        if (audioPlayer != null) {
            audioPlayer.stop();
        }

        if (audioPlayer != null) {
            audioPlayer.reset();
        }

        playButton.setImageResource(R.drawable.ic_fab_play);
        if (uiHandler != null) {
            uiHandler.removeCallbacks(progressRunnable);
        }

        mediaSeekBar.setProgress(0);
        audioPrepared = false;
    }

    /**
     * Removes any queued tick before posting the next one, so only one tick is ever pending.
     * Example: duration 95000 ms at position 30000 gives 65000 ms remaining, 1 minute and 65 - 60
     * = 5 seconds, shown as "1:5 " without zero padding.
     */
    private static void updateAudioProgress() {
        try {
            if (uiHandler != null) {
                uiHandler.removeCallbacks(progressRunnable);
            }

            mediaSeekBar.setProgress(audioPlayer.getCurrentPosition());
            currentPositionMs = audioPlayer.getCurrentPosition();
            long remainingMs = (long) (durationMs - currentPositionMs);
            runTimeText.setText(String.format("%d:%d ", TimeUnit.MILLISECONDS.toMinutes(remainingMs), TimeUnit.MILLISECONDS.toSeconds(remainingMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMs))));
            if (uiHandler != null) {
                uiHandler.postDelayed(progressRunnable, 500L);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a fixed-body chat message to the server's bare domain with the room's local part as
     * subject, plus a groupchat message to the room. Both go out only when the connection has a
     * logged-in user, followed by the upload animation, a confirmation notice and sendHiddenPing.
     * If there is no connection object at all, nothing is shown.
     */
    private void sendUploadRoomMessage() {
        XMPPConnection connection = melodyService.getConnection(MelodyService.accountJid);
        Message msg = new Message("messenger.example", Message.Type.chat);
        if (connection != null) {
            msg.setBody("uploadesasf");
            msg.setSubject(StringUtils.parseName(jid));
            Message msg2 = new Message(jid, Message.Type.groupchat);
            msg2.setBody("is Upload Room");
            if (connection != null && connection.getUser() != null) {
                connection.sendPacket(msg);
                connection.sendPacket(msg2);
                this.uploadTitleView.setText(mucChat.getNickname());
                this.playIntroAnimations();
                com.e.b.c(activityInstance, this.getString(R.string.UPLOADROOMMSG));
                this.sendHiddenPing();
            } else {
                com.e.b.a(this, this.getString(R.string.Tryagainlater));
            }
        }

    }

    /**
     * Sends one fixed-body chat message to the server's bare domain, only when the connection
     * exists and has a logged-in user.
     */
    private void sendHiddenPing() {
        XMPPConnection connection = melodyService.getConnection(MelodyService.accountJid);
        Message msg2 = new Message("messenger.example", Message.Type.chat);
        if (connection != null) {
            msg2.setBody("nkats");
            if (connection != null && connection.getUser() != null) {
                connection.sendPacket(msg2);
            }
        }

    }

    /**
     * Runs after each room send. When MeloDyTalkApp.pendingValue differs from
     * MelodyService.dateStamp, it counts sends in sentCount and persists the count under
     * "svd_posqzsd". Example: at 999 the next send stores 1000; the call after that sees at least
     * 1000, resets to 1, plays a sound, shows the reward dialog and saves today's stamp in the
     * background.
     */
    private void checkMessageLimit() {
        Date now = new Date();
        new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(now);
        if (!MeloDyTalkApp.pendingValue.equals(MelodyService.dateStamp)) {
            if (this.sentCount >= 1000) {
                this.sentCount = 1;
                melodyService.setPreference("svd_posqzsd", Integer.valueOf(1));
                // The sound releases itself on completion; posting start() with no delay runs it
                // after the current UI work.
                final MediaPlayer bonusSound = MediaPlayer.create(this.getBaseContext(), R.raw.bb);
                bonusSound.setOnCompletionListener(player -> player.release());
                if (!bonusSound.isPlaying()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bonusSound.start();
                        }
                    }, 0L);
                }

                bonusSound.isPlaying();

                // The second setPositiveButton replaces the first, so the no-op listener is the
                // one used.
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_coins).setTitle(R.string.Congratulations).setMessage(R.string.CongratulationsMSG).setPositiveButton(R.string.Okay, (DialogInterface.OnClickListener)null).setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                // Reconnect, ping and date saving run on a separate thread so the network work
                // stays off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            XMPPConnection connection = melodyService.getConnection(MelodyService.accountJid);
                            if (connection != null && connection.getUser() != null) {
                                melodyService.reconnect();
                                ActivityChatDetails.this.sendHiddenPing();
                            }

                            ActivityChatDetails.this.saveDateStamp();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }.start();
            } else {
                // Below the reward count: increment and persist. From the fifth send on, the gift
                // dialog shows while "okfhmt" contains "no"; its button stores "ok", which stops
                // the dialog from showing again.
                melodyService.setPreference("svd_posqzsd", Integer.valueOf(++this.sentCount));
                if (prefs.getString("okfhmt", "no").contains("no") && this.sentCount >= 5) {
                    new AlertDialog.Builder(this).setIcon(R.drawable.ic_coins).setTitle(R.string.Systemgifts).setMessage(R.string.Systemgiftsmsg).setPositiveButton(R.string.Wellunderstood, (DialogInterface.OnClickListener)null).setPositiveButton(R.string.Wellunderstood, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            melodyService.setPreference("okfhmt", (Object) "ok");
                        }
                    }).show();
                }
            }

        }
    }

    /**
     * Stores today's date as two-digit month, two-digit day and four-digit year joined by colons,
     * both in preference "yumponticezxc" and in pendingValue, which checkMessageLimit compares
     * with MelodyService.dateStamp.
     */
    private void saveDateStamp() {
        DateFormat dateFormat = new SimpleDateFormat("MM:dd:yyyy", Locale.US);
        Date date = new Date();
        melodyService.setPreference("yumponticezxc", (Object) dateFormat.format(date));
        MeloDyTalkApp.pendingValue = dateFormat.format(date);
    }

    /**
     * Returns the ceiling of dp times 1.0 with no density factor, so 80 gives 80 and 30.2 gives
     * 31.
     */
    public static int dpToPx(float dp) {
        return (int)Math.ceil(dp * 1.0F);
    }

    /**
     * "1" only for an available presence; any other type or a null presence gives "2".
     */
    private String presenceCode(Presence presence) {
        if (presence != null) {
            Presence.Type presenceType = presence.getType();
            if (presenceType == Presence.Type.available) {
                return "1";
            } else {
                return presenceType == Presence.Type.error ? "2" : "2";
            }
        } else {
            return "2";
        }
    }

    /**
     * Popup with quote, copy and, for rooms only, reply. Items are matched by title text, not id.
     * Quote replaces the input with "name: body" plus a newline; copy puts a plain-text clip on
     * the clipboard; reply inserts the sender prefix at the cursor.
     */
    public static void showMessageMenu(final View view, final String body, final ChatMessage message) {
        final ActionMenu actionMenu = new ActionMenu(activityInstance);
        ActionMenuItem quotationItem = new ActionMenuItem(5, MeloDyTalkApp.getAppString(R.string.quotation));
        ActionMenuItem copyItem = new ActionMenuItem(6, MeloDyTalkApp.getAppString(R.string.copy));
        ActionMenuItem replyItem = new ActionMenuItem(8, MeloDyTalkApp.getAppString(R.string.Reply));
        actionMenu.addItem(quotationItem);
        actionMenu.addItem(copyItem);
        if (isMuc) {
            actionMenu.addItem(replyItem);
        }

        actionMenu.setOnItemClickListener(new ActionMenu.OnItemClickListener() {
            @Override
            public void onItemClick(ActionMenu source, int pos, int itemId) {
                ActionMenuItem actionMenuItem = actionMenu.getItem(pos);
                if (actionMenuItem.getTitle().equals(MeloDyTalkApp.getAppString(R.string.quotation))) {
                    if (ActivityChatDetails.isMuc) {
                        String nick = message.getNick();
                        ActivityChatDetails.messageInput.setText(nick + ": " + body + "\n");
                    } else {
                        String name;
                        if (!message.isMine()) {
                            // Incoming one-to-one messages are attributed to the contact's display
                            // name; own messages to the local part of the account jid.
                            name = MeloDyTalkApp.buildDisplayName(ActivityChatDetails.contact, ActivityChatDetails.jid);
                        } else {
                            name = StringUtils.parseName(MelodyService.accountJid);
                        }
                        ActivityChatDetails.messageInput.setText(new StringBuilder().append(name).append(": ").append(body).append("\n").toString());
                    }
                } else if (actionMenuItem.getTitle().equals(MeloDyTalkApp.getAppString(R.string.copy))) {
                    ClipData.Item item = new ClipData.Item(body);
                    String[] mimeTypes = new String[]{"text/plain"};
                    ClipData clip = new ClipData(body, mimeTypes, item);
                    ((ClipboardManager) ActivityChatDetails.activityInstance.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
                    com.e.b.c(ActivityChatDetails.activityInstance, MeloDyTalkApp.getAppString(R.string.Textcopied));
                } else if (actionMenuItem.getTitle().equals(MeloDyTalkApp.getAppString(R.string.Reply))) {
                    int selectionEnd = ActivityChatDetails.messageInput.getSelectionEnd();
                    String text = ActivityChatDetails.messageInput.getText().toString();
                    String sender = message.getNick();
                    String prefix = new StringBuilder().append(sender).append(":\n").toString();
                    String result;

                    // The substring runs from the character before the cursor to the end, so it
                    // equals " " only when the cursor is at the end after a space. Example: "hi"
                    // with the cursor at 2 gives "hi alice:" plus a newline with an added space;
                    // "hi " with the cursor at 3 adds none; cursor 0 adds none.
                    if (selectionEnd > 0 && text.length() > 1 && !text.substring(selectionEnd - 1).equals(" ")) {
                        result = new StringBuilder().append(text.substring(0, selectionEnd)).append(" ").append(prefix).append(text.substring(selectionEnd)).toString();
                    } else {
                        result = new StringBuilder().append(text.substring(0, selectionEnd)).append(prefix).append(text.substring(selectionEnd)).toString();
                    }

                    ActivityChatDetails.messageInput.setText(result);
                    // Leaves the cursor after the inserted prefix and any text after it.
                    ActivityChatDetails.messageInput.setSelection(ActivityChatDetails.messageInput.getText().length());
                }

            }
        });
        actionMenu.show(view);
    }

    /**
     * Hands the file to the room object along with prefs and contact; an XMPPException is only
     * logged, so the caller is not told about failure.
     */
    public static void sendFile(String path, String account, String file) {
        try {
            mucChat.sendMessageFile(path, prefs, contact, file, account);
        } catch (XMPPException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the player panel and plays msg's file, or audioPath when msg is null. It stops and
     * resets the player, then runs setDataSource, prepare and start synchronously on the caller's
     * thread. Failures there are only logged, and the duration, icon and loop code still runs.
     * Example: duration 125000 ms shows "2:5 " as total time.
     */
    public static void playAudio(ChatMessage msg) {
        playerLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(activityInstance, R.anim.slide_bottomaudio);
        playerLayout.startAnimation(animation);
        File file;
        if (msg != null) {
            file = new File(msg.getUri());
            audioPath = String.valueOf(file);
        } else {
            file = new File(audioPath);
        }

        Log.i("Selected: ", file.getName());
        mediaSeekBar.setProgress(0);

        try {
            // stop then reset brings the player to idle so a new data source can be set.
            if (audioPlayer != null) {
                audioPlayer.stop();
            }

            if (audioPlayer != null) {
                audioPlayer.reset();
            }

            if (String.valueOf(file) != null) {
                try {
                    audioPlayer.setDataSource(String.valueOf(file));
                    audioPlayer.prepare();
                    audioPlayer.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mediaSeekBar.setMax(audioPlayer.getDuration());
                long duration = audioPlayer.getDuration();
                totalTimeText.setText(String.format("%d:%d ", Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(duration)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))));
                playButton.setImageResource(R.drawable.ic_fab_paus);
                updateAudioProgress();
                audioPrepared = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Substring match on stored jids, returning at the first hit, so "bob" also matches a stored
     * "bobby".
     */
    public static boolean isBlocked(String name) {
        for(int i = 0; i < AppState.blockedUsers.entries.size(); ++i) {
            if (AppState.blockedUsers.entries.get(i).jid.contains(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Available presences map their mode to away, not available, do not disturb or available; a
     * null or other mode reads online. Error type reads no information; any other type or a null
     * presence reads offline.
     */
    private String presenceText(Presence presence) {
        if (presence != null) {
            Presence.Type presenceType = presence.getType();
            if (presenceType == Presence.Type.available) {
                Presence.Mode mode = presence.getMode();
                return mode == Presence.Mode.away ? this.getString(R.string.away) : (mode == Presence.Mode.xa ? this.getString(R.string.not_available) : (mode == Presence.Mode.dnd ? this.getString(R.string.do_not_disturb) : (mode == Presence.Mode.chat ? this.getString(R.string.Available) : this.getString(R.string.online))));
            } else {
                return presenceType == Presence.Type.error ? this.getString(R.string.Noinformationavailable) : this.getString(R.string.ofline);
            }
        } else {
            return this.getString(R.string.ofline);
        }
    }

    /**
     * Same substring rule as isBlocked, over ignored room nicknames.
     */
    public static boolean isIgnored(String nick) {
        for(int i = 0; i < AppState.blockedOccupants.entries.size(); ++i) {
            if (AppState.blockedOccupants.entries.get(i).name.contains(nick)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts selected, non-null messages in the service's list for chatJid by scanning the whole
     * list.
     */
    public static int countSelected(String chatJid) {
        int selected = 0;
        for (ChatMessage message : melodyService.getMessages(MelodyService.accountJid, chatJid)) {
            if (message != null && message.isSelected()) {
                ++selected;
            }
        }

        return selected;
    }

    /**
     * Rebuilds the menu, puts a counter view with an endlessly repeating slide-down animation into
     * the "cuonts" item and shows the selection count. When nothing is selected any more it leaves
     * selection mode and refreshes the adapter through melodyService.post.
     */
    private void onSelectionChanged(final String chatJid) {
        this.inflateMenu();
        if (menu != null) {
            try {
                TextView counter = (TextView) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.iv_refresh, null);
                Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_down);
                slide.setRepeatCount(Animation.INFINITE);
                counter.startAnimation(slide);
                menu.findItem(R.id.cuonts).setActionView(counter);
                counter.setText("" + countSelected(chatJid));
            } catch (Exception ignored) {
            }
        }

        if (countSelected(chatJid) < 1) {
            this.clearSelection(chatJid);
            melodyService.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ActivityChatDetails.chatAdapter.notifyDataSetChanged();
                    } catch (ConcurrentModificationException | IllegalStateException | NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    /**
     * Stops, resets and releases the recorder. MediaRecorder.stop throws a RuntimeException when
     * no valid audio was captured, and that is caught. A display still at "00:00" means under one
     * second, since the first tick comes at one second: the clip is deleted and a hint shown.
     * Otherwise the file becomes an outgoing audio message saved through MessageStore.
     */
    private void stopRecording(String fileName) {
        if (this.recorder != null) {
            try {
                this.recorder.stop();
                this.recorder.reset();
                this.recorder.release();
                this.recorder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        if (this.recordingTimeText.getText().toString().equals("00:00")) {
            Random random = new Random();
            // nextInt(255) yields 0 to 254 per channel, giving the hint a random opaque colour.
            int rColor = random.nextInt(255);
            int gColor = random.nextInt(255);
            int bColor = random.nextInt(255);
            recordHintToast = new SuperToast(this);
            recordHintToast.dismiss();
            recordHintToast.setText(this.getString(R.string.Longpresstoregister)).setDuration(2000).setColor(Color.argb(255, rColor, gColor, bColor)).setFrame(1).setAnimations(2).show();
            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chat All New/Audio/Sent/" + this.audioFileName + ".3gpp");
            if (path.exists()) {
                path.delete();
            }

        } else {
            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chat All New/Audio/Sent/" + this.audioFileName + ".3gpp");
            ChatMessage msg;
            if (!isMuc) {
                if (path.exists()) {
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chat All New/Audio/Sent/" + this.audioFileName + ".3gpp";
                    // One-to-one voice note: the id is the millisecond time, the delivery status
                    // none, and the file path goes in the uri slot.
                    msg = new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(), contact, this.getString(R.string.Audiorecording), true, "audio", ChatMessage.DeliveryStatus.none, false, false, null, null, filePath, 0, null);
                    MessageStore.saveMessage(msg);
                }
            } else if (path.exists()) {
                MultiUserChat roomChat = melodyService.getRoomChats(MelodyService.accountJid).get(jid);
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chat All New/Audio/Sent/" + this.audioFileName + ".3gpp";
                String msgColor = prefs.getString("msgcolornew", "@");
                String chatImage = prefs.getString("nawrsimage", "@");
                // Room voice notes also carry the saved message colour and image preferences and
                // myNickname.
                msg = new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(), contact, this.getString(R.string.Audiorecording), true, "audio", ChatMessage.DeliveryStatus.none, false, true, msgColor, myNickname, filePath, 0, chatImage);
                MessageStore.saveMessage(msg);
            }

            this.recordingTimeText.setText("00:00");
        }
    }

    /**
     * Sums unreadCount over every cached chat entry and wraps it in parentheses. Example: counts
     * 3, 0 and 4 give "(7)". If iteration throws, the partial sum so far is returned.
     */
    public static String unreadCountText() {
        int count = 0;

        try {
            for (ChatEntry entry : AppState.memberCache.items) {
                if(entry.unreadCount > 0) {
                    count += entry.unreadCount;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "(" + count + ")";
    }

    /**
     * Dispatcher callback keyed by integer code: 4 refreshes and sends read receipts for this
     * chat, 5 and 266 refresh the status line, 8 plays the nickname animation, 16 updates
     * selection, 64 shows a bundled message and 465 plays the upload animation. Other codes are
     * ignored.
     */
    @Override
    public void onEvent(int event, String eventJid, final Bundle bundle, ChatMessage message) {
        switch(event) {
            case 4: {
                String changedJid = bundle.getString("jid");
                // Only updates for the open conversation are acted on; others are dropped.
                if (changedJid != null && changedJid.equals(jid)) {
                    melodyService.post(new Runnable() {
                        @Override
                        public void run() {
                            ActivityChatDetails.this.refreshMessages();
                            try {
                                List<ChatMessage> list = ActivityChatDetails.melodyService.getMessages(MelodyService.accountJid, ActivityChatDetails.contact.jid);
                                if (list != null && !ActivityChatDetails.isMuc) {
                                    for (ChatMessage m : list) {
                                        // For one-to-one chats, each incoming message not yet
                                        // marked red gets a receipt through markDelivered and is
                                        // stored as red.
                                        if (m.getStatus() != ChatMessage.DeliveryStatus.red && !m.isMine()) {
                                            ActivityChatDetails.melodyService.markDelivered(ActivityChatDetails.melodyService.getConnection(MelodyService.accountJid), ActivityChatDetails.contact.jid, m.getId());
                                            MessageStore.updateReceivedStatusQuietly(ActivityChatDetails.contact.jid, m.getId(), ChatMessage.DeliveryStatus.red);
                                        }
                                    }
                                }
                            } catch (ConcurrentModificationException | NullPointerException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
                return;
            }
            case 5:
                this.updateStatusText();
                return;
            case 8:
                melodyService.post(new Runnable() {
                    @Override
                    public void run() {
                        String nick = bundle.getString("nick");
                        // Only the open room plays the animation; a null nick keeps the previously
                        // stored nickname.
                        if (bundle.getString("room").equals(ActivityChatDetails.contact.jid)) {
                            if (nick != null) {
                                ActivityChatDetails.this.nickname = nick;
                            }

                            Log.e("nicknewanim", String.valueOf(ActivityChatDetails.this.nickname));
                            // Attaches both containers, puts a bold 20 dp nickname at (800, 800)
                            // with an upward start, starts ticking and bursts five sparkles every
                            // 100 ms.
                            ActivityChatDetails.this.animationView.addChild(ActivityChatDetails.this.floatSprites).addChild(ActivityChatDetails.this.titleSprites);
                            ActivityChatDetails.this.sparkleBitmap = BitmapFactory.decodeResource(ActivityChatDetails.this.getResources(), R.drawable.icon_moderator);
                            Paint paint = new Paint();
                            paint.setColor(ActivityChatDetails.this.getResources().getColor(R.color.gray));
                            paint.setTextSize(Util.convertDpToPixel(20.0F, ActivityChatDetails.this));
                            paint.setTypeface(Typeface.DEFAULT_BOLD);
                            DisplayObject particle = new DisplayObject();
                            particle.with(new TextDrawer(ActivityChatDetails.this.nickname, paint)).parabolic().transform(800.0F, 800.0F).initialVelocityY(-40.0F).end();
                            ActivityChatDetails.this.titleSprites.addChild(particle);
                            ActivityChatDetails.this.animationView.tickStart();
                            ActivityChatDetails.this.sparkleTimer = new Timer();
                            ActivityChatDetails.this.sparkleTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < 5; ++i) {
                                        ActivityChatDetails.this.spawnSparkle();
                                    }

                                }
                            }, 0L, 100L);
                            (new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(5000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    if (ActivityChatDetails.this.sparkleTimer != null) {
                                        ActivityChatDetails.this.sparkleTimer.cancel();
                                        ActivityChatDetails.this.sparkleTimer = null;
                                    }

                                    ActivityChatDetails.this.floatSprites.removeAllChildren();
                                    ActivityChatDetails.this.titleSprites.removeAllChildren();
                                    ActivityChatDetails.this.animationView.removeChild(ActivityChatDetails.this.floatSprites);
                                    ActivityChatDetails.this.animationView.removeChild(ActivityChatDetails.this.titleSprites);
                                    ActivityChatDetails.this.animationView.tickStop();
                                }
                            }).start();
                        }

                    }
                });
                return;
            case 16: {
                final String changedJid = bundle.getString("jid");
                melodyService.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityChatDetails.this.onSelectionChanged(changedJid);
                    }
                });
                return;
            }
            case 64:
                melodyService.post(new Runnable() {
                    @Override
                    public void run() {
                        com.e.b.a(ActivityChatDetails.activityInstance, bundle.getString("msg"));
                    }
                });
                return;
            case 266:
                melodyService.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityChatDetails.this.updateStatusText();
                    }
                });
                return;
            case 465:
                melodyService.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bundle.getString("jid").equals(ActivityChatDetails.contact.jid)) {
                            String nick = bundle.getString("nick");
                            if (nick != null) {
                                ActivityChatDetails.this.uploadTitleView.setText(nick);
                            }

                            ActivityChatDetails.this.playIntroAnimations();
                        }

                    }
                });
                return;
            default:
                return;
        }
    }

    /**
     * Dialog with a 100-character limit. Empty text shows an error and keeps the dialog open;
     * otherwise it closes, sends the text through sendSupportMessage and shows a confirmation.
     */
    public void showSendMessageDialog(final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        View dialoglayout = activity.getLayoutInflater().inflate(R.layout.activity_contact_page, activity.findViewById(R.id.bookmarks_dialog_linear));
        final EditText messageText = dialoglayout.findViewById(R.id.help_description_tv);
        messageText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        messageText.setLineSpacing(2.0F, 1.0F);
        alert.setView(dialoglayout);
        Button button = dialoglayout.findViewById(R.id.help_description_button);
        final AlertDialog dialog = alert.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageText.getText().toString().length() < 1) {
                    messageText.setError(ActivityChatDetails.this.getString(R.string.Iforgottowritethemessage));
                    messageText.setHintTextColor(Color.parseColor("#110F10"));
                } else {
                    dialog.cancel();
                    melodyService.sendSupportMessage(messageText.getText().toString());
                    Toast.makeText(activity, ActivityChatDetails.this.getString(R.string.Messagesentsuccessfully), Toast.LENGTH_LONG).show();
                }

            }
        });
        dialog.show();
    }

    /**
     * Builds the long-press menu for a room member. Failed occupant lookups leave the own
     * affiliation "none" and both moderator flags false, giving the basic four items. Since &&
     * binds tighter than ||, an owner always gets seven items, while an admin gets seven only for
     * a target that is neither admin nor owner.
     */
    public void showContactMenu(final String roomJid, final String nick) {
        final MelodyService melody = MelodyService.getInstance();
        boolean isModerator = false;
        String roomAffiliation = "none";
        boolean nickIsModerator = false;
        String nickAffiliation = "none";

        try {
            MultiUserChat muc = melody.getRoomChats(MelodyService.accountJid).get(roomJid);
            Occupant myOcc = muc.getOccupant(muc.getRoom() + "/" + muc.getNickname());
            isModerator = myOcc.getRole().equals("moderator");
            roomAffiliation = myOcc.getAffiliation();
            Occupant nickOcc = muc.getOccupant(roomJid + "/" + nick);
            nickIsModerator = nickOcc.getRole().equals("moderator");
            nickAffiliation = nickOcc.getAffiliation();
        } catch (Exception ignored) {
        }

        CharSequence[] items;
        if(roomAffiliation.equals("owner") || roomAffiliation.equals("admin") && !nickAffiliation.equals("admin") && !nickAffiliation.equals("owner")) {
            items = new CharSequence[7];
        } else if(isModerator && !nickIsModerator) {
            items = new CharSequence[6];
        } else {
            items = new CharSequence[4];
        }

        items[0] = this.getString(R.string.vcard);
        items[1] = this.getString(R.string.Message);
        items[2] = this.getString(R.string.Messagexx);
        // The fourth item toggles between ignore and unignore from the current ignore list.
        if(isIgnored(nick)) {
            items[3] = this.getString(R.string.unblock);
        } else {
            items[3] = this.getString(R.string.block);
        }

        if(roomAffiliation.equals("owner") || roomAffiliation.equals("admin") && !nickAffiliation.equals("admin") && !nickAffiliation.equals("owner")) {
            items[4] = this.getString(R.string.More);
            items[5] = this.getString(R.string.Kick);
            items[6] = this.getString(R.string.Ban);
        } else if(isModerator && !nickIsModerator) {
            items[4] = this.getString(R.string.Actions);
            items[5] = this.getString(R.string.Kick);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // Clicks map by index, so these cases must match the order items were filled
                    // in; "More" and "Actions" both land in case 4.
                    case 0: {
                        Intent intent = new Intent(ActivityChatDetails.this, PageProfailShow.class);
                        intent.putExtra("jid", roomJid + "/" + nick);
                        ActivityChatDetails.this.startActivity(intent);
                        break;
                    }
                    case 1: {
                        // Inserts the nick at the cursor. Empty input uses nick plus the
                        // "nickSeparator" pref (default ": "), otherwise nick plus a space.
                        // Example: empty gives "bob: "; "hi" with the cursor at 2 gives "hi bob ".
                        String separator = prefs.getString("nickSeparator", ": ");
                        int selectionEnd = ActivityChatDetails.messageInput.getSelectionEnd();
                        String txt = ActivityChatDetails.messageInput.getText().toString();
                        String name = txt.length() > 0 ? nick + " " : nick + separator;
                        StringBuilder sb;
                        if(selectionEnd > 0 && txt.length() > 1 && !txt.substring(selectionEnd - 1).equals(" ")) {
                            sb = new StringBuilder();
                            name = sb.append(txt.substring(0, selectionEnd)).append(" ").append(name).append(txt.substring(selectionEnd)).toString();
                        } else {
                            sb = new StringBuilder();
                            name = sb.append(txt.substring(0, selectionEnd)).append(name).append(txt.substring(selectionEnd)).toString();
                        }

                        ActivityChatDetails.messageInput.setText(name);
                        ActivityChatDetails.messageInput.setSelection(ActivityChatDetails.messageInput.getText().length());
                        ((DrawerLayout) ActivityChatDetails.this.findViewById(R.id.drawer_layout)).closeDrawers();
                        break;
                    }
                    case 2:
                        ActivityChatDetails.this.showSendMessageDialog(ActivityChatDetails.this);
                        break;
                    case 3:
                        // Toggles the nick in the ignore list that isIgnored checks.
                        if(AppState.blockedOccupants.find(nick) == null) {
                            BlockedOccupant blocked = new BlockedOccupant();
                            blocked.name = nick;
                            AppState.blockedOccupants.add(blocked);
                        } else {
                            BlockedOccupant blocked = AppState.blockedOccupants.find(nick);
                            AppState.blockedOccupants.remove(blocked);
                        }
                        break;
                    case 4:
                        if(melody.getRoomChats(MelodyService.accountJid).containsKey(roomJid)) {
                            MultiUserChat roomChat = melody.getRoomChats(MelodyService.accountJid).get(roomJid);
                            (new AffiliationDialogListener(ActivityChatDetails.this, roomChat, nick)).showAffiliationMenu();
                        }
                        break;
                    case 5:
                        if(melody.getRoomChats(MelodyService.accountJid).containsKey(roomJid)) {
                            MultiUserChat roomChat = melody.getRoomChats(MelodyService.accountJid).get(roomJid);
                            MucDialogs.showKickDialog(ActivityChatDetails.this, roomChat, nick);
                        }
                        break;
                    case 6:
                        if(melody.getRoomChats(MelodyService.accountJid).containsKey(roomJid)) {
                            MultiUserChat roomChat = melody.getRoomChats(MelodyService.accountJid).get(roomJid);
                            // Ban needs the occupant's real jid; when the room does not reveal it
                            // the value is null and no dialog opens.
                            String occupantJid = roomChat.getOccupant(roomJid + "/" + nick).getJid();
                            if(occupantJid != null) {
                                MucDialogs.showBanDialog(ActivityChatDetails.this, roomChat, occupantJid);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Any choice also closes the member drawer if open.
                DrawerLayout layout = (DrawerLayout) ActivityChatDetails.this.findViewById(R.id.drawer_layout);
                if(layout.isDrawerOpen(Gravity.END)) {
                    layout.closeDrawer(Gravity.END);
                }

            }
        });
        builder.create().show();
    }

    /**
     * The attach button opens an image picker with request 22, which onActivityResult turns into
     * an image message.
     */
    public void actionClick(View v) {
        if (v.getId() == R.id.imsgsend) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
            this.startActivityForResult(Intent.createChooser(intent, null), 22);
        }

    }

    /**
     * Reads stored rows for contact.jid ordered by _id. Unless force is set it keeps only the last
     * ten, so 25 rows start at position 15. Rows are appended to the list from the service, stored
     * back with setMessages, then the adapter reloads and scrolls to the end.
     */
    public void loadHistory(boolean force) {
        List<ChatMessage> list = MelodyService.getInstance().getMessages(MelodyService.accountJid, contact.jid);
        Cursor cursor = this.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ?", new String[]{contact.jid}, "_id");
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.getCount() > 10 && !force) {
                cursor.moveToPosition(cursor.getCount() - 10);
            } else {
                cursor.moveToFirst();
            }

            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                String stamp = cursor.getString(cursor.getColumnIndex("stamp"));
                String statusString = cursor.getString(cursor.getColumnIndex("received"));
                // "me" and "ismuc" are stored as text; Boolean.valueOf reads only "true", ignoring
                // case, as true.
                boolean fromMe = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me"))).booleanValue();
                boolean ismuc = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("ismuc"))).booleanValue();
                int progress = cursor.getInt(cursor.getColumnIndex("progres"));
                String filePath = cursor.getString(cursor.getColumnIndex("uri"));
                // DeliveryStatus.valueOf throws IllegalArgumentException for a stored value that
                // is not a status name; onResume catches it as a RuntimeException.
                ChatMessage message = new ChatMessage(id, stamp, contact, body, fromMe, type, ChatMessage.DeliveryStatus.valueOf(statusString), false, ismuc, null, null, filePath, progress, null);
                list.add(message);
            } while(cursor.moveToNext());

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        melodyService.setMessages(MelodyService.accountJid, contact.jid, list);
        melodyService.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityChatDetails.chatAdapter.loadMessages(contact.jid);
                    ActivityChatDetails.chatAdapter.notifyDataSetChanged();
                    if (ActivityChatDetails.messageList.getCount() >= 1) {
                        ActivityChatDetails.messageList.setSelection(ActivityChatDetails.messageList.getCount());
                    }
                } catch (ConcurrentModificationException | IllegalStateException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Leaves selection mode: single mode, every message unselected, menu rebuilt, adapter
     * refreshed.
     */
    public void clearSelection(String chatJid) {
        chatMode = ChatMode.single;
        for (ChatMessage message : melodyService.getMessages(MelodyService.accountJid, chatJid)) {
            if (message != null && message.isSelected()) {
                message.setSelected(false);
            }
        }

        this.inflateMenu();

        try {
            chatAdapter.notifyDataSetChanged();
        } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts chats with any unread messages, unlike unreadCountText which sums them. Example:
     * counts 3, 0 and 4 give 2, appended to the Chatz string.
     */
    public String getUnreadChatsSummary() {
        int count = 0;

        try {
            for (ChatEntry entry : AppState.memberCache.items) {
                if (entry.unreadCount > 0) {
                    ++count;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return this.getString(R.string.Chatz) + count;
    }

    /**
     * Plays the upload celebration on uiHandler with delays counted from this call: rocket at 500
     * ms, fog at 600, fog cleared at 2700, fog swap and settle at 3100, smoke and title at 3900,
     * shake at 4300, stop at 7500, lift-off at 7600 and hide at 8500 ms. The sparkle grid runs for
     * 4 seconds on API 16 and up. The try covers only this setup, not the delayed steps.
     */
    public void playIntroAnimations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.startSparkles();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.animationView.tickStart();
            (new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(4000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ActivityChatDetails.this.animationView.tickStop();
                    ActivityChatDetails.this.sparkleSprites.removeAllChildren();
                }
            }).start();
        }

        try {
            this.rocketImage = this.findViewById(R.id.imageView9);
            this.fogImage = this.findViewById(R.id.imageView8);
            this.rocketSmokeImage = this.findViewById(R.id.rocketSmoke);
            this.rocketLayout = this.findViewById(R.id.rocketlay);
            this.snowImage = this.findViewById(R.id.firstSnowImg);
            this.bottomTopAnim = AnimationUtils.loadAnimation(this, R.anim.bottomtopslow);
            this.fogAnim = AnimationUtils.loadAnimation(this, R.anim.topbottomfog);
            this.fromPosToUpAnim = AnimationUtils.loadAnimation(this, R.anim.fromitspostoup);
            this.topBottomSmallAnim = AnimationUtils.loadAnimation(this, R.anim.topbottomsmall);
            this.fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            this.shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reloading gives each of the two views its own Animation instance instead of
                    // sharing the running one.
                    ActivityChatDetails.this.bottomTopAnim = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.bottomtopslow);
                    ActivityChatDetails.this.rocketImage.setVisibility(View.VISIBLE);
                    ActivityChatDetails.this.snowImage.setVisibility(View.VISIBLE);
                    ActivityChatDetails.this.rocketLayout.startAnimation(ActivityChatDetails.this.bottomTopAnim);
                }
            }, 500L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityChatDetails.this.bottomTopAnim = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.bottomtopslow);
                    ActivityChatDetails.this.fogImage.setVisibility(View.VISIBLE);
                    ActivityChatDetails.this.fogImage.startAnimation(ActivityChatDetails.this.bottomTopAnim);
                }
            }, 600L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityChatDetails.this.fogImage.clearAnimation();
                }
            }, 2700L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityChatDetails.this.fixPosAnim = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.top_tofix_pos);
                    ActivityChatDetails.this.fogImage.setVisibility(View.INVISIBLE);
                    ActivityChatDetails.this.fogImage.startAnimation(ActivityChatDetails.this.fogAnim);
                    ActivityChatDetails.this.snowImage.startAnimation(ActivityChatDetails.this.fixPosAnim);
                    ActivityChatDetails.this.rocketSmokeImage.startAnimation(ActivityChatDetails.this.fixPosAnim);
                    ActivityChatDetails.this.uploadTitleView.startAnimation(ActivityChatDetails.this.fixPosAnim);
                }
            }, 3100L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityChatDetails.this.rocketSmokeImage.startAnimation(ActivityChatDetails.this.topBottomSmallAnim);
                    ActivityChatDetails.this.rocketSmokeImage.setVisibility(View.VISIBLE);
                    ActivityChatDetails.this.uploadTitleView.setVisibility(View.VISIBLE);
                    ActivityChatDetails.this.uploadTitleView.startAnimation(ActivityChatDetails.this.topBottomSmallAnim);
                }
            }, 3900L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityChatDetails.this.rocketLayout.startAnimation(ActivityChatDetails.this.shakeAnim);
                }
            }, 4300L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityChatDetails.this.rocketLayout.clearAnimation();
                }
            }, 7500L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityChatDetails.this.rocketLayout.startAnimation(ActivityChatDetails.this.fromPosToUpAnim);
                }
            }, 7600L);
            this.fromPosToUpAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityChatDetails.this.rocketLayout.setVisibility(View.INVISIBLE);
                    ActivityChatDetails.this.snowImage.setVisibility(View.INVISIBLE);
                    ActivityChatDetails.this.snowImage.startAnimation(ActivityChatDetails.this.fadeOutAnim);
                }
            }, 8500L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets up the scroll-to-end button and the toolbar. The title is the room's local part for
     * rooms, else the contact's display name. The avatar is the cached file with "/" replaced by
     * "%" in the jid, or the group avatar for a bare room address. Tapping the header finishes the
     * activity.
     */
    public void setupToolbar() {
        this.toolbar = this.findViewById(R.id.toolbar);
        this.scrollFab = (new ScrollToEndButton.Builder(this)).setIcon(this.getResources().getDrawable(R.drawable.ic_action_end)).setMargins(0, 0, 20, 75).build();
        this.scrollFab.setFloatingActionButtonColor(this.getResources().getColor(R.color.blue3));
        this.scrollFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the last row and hides the button; onScroll shows it again once the
                // user scrolls up.
                ActivityChatDetails.messageList.setSelectionFromTop(chatAdapter.getCount(), 0);
                ActivityChatDetails.this.scrollFab.hide();
            }
        });
        this.setSupportActionBar(this.findViewById(R.id.toolbar));
        this.actionBar = this.getSupportActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(false);
        this.actionBar.setDisplayShowHomeEnabled(false);
        ImageView contactPhoto = this.findViewById(R.id.conversation_contact_photo);
        TextView titleText = this.findViewById(R.id.action_bar_title_1);
        this.statusText = this.findViewById(R.id.action_bar_title_2);
        ImageView backButton = this.findViewById(R.id.cdonversation_back);
        titleText.setText(isMuc?StringUtils.parseName(jid):MeloDyTalkApp.buildDisplayName(contact, jid));
        // Escaping "/" lets a full jid with a resource, as in a room member chat, be used as one
        // file name.
        String imagePath = StoragePaths.imageCacheDir + "/" + contact.jid.replace("/", "%");
        File imageFile = new File(imagePath);
        if(imageFile.exists()) {
            if(!this.isFinishing()) {
                Picasso.with(this)
                    .load(imageFile)
                    .resize(100, 100)
                    .transform(new CircleTransform())
                    .into(contactPhoto);
            }
        } else if(contact.jid.contains("@conference.messenger.example") && StringUtils.parseResource(contact.jid).length() < 1) {
            if(!this.isFinishing()) {
                Picasso.with(this)
                        .load(R.drawable.avatar_group)
                        .resize(100, 100)
                        .transform(new CircleTransform())
                        .into(contactPhoto);
            } else if(!this.isFinishing()) {
                Picasso.with(this)
                        .load(R.drawable.avatar_contact)
                        .resize(100, 100)
                        .transform(new CircleTransform())
                        .into(contactPhoto);
            }
        }

        if(isMuc) {
            this.statusText.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        }

        LinearLayout topLayout = findViewById(R.id.conversation_image);
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityChatDetails.this.finish();
            }
        });
    }

    /**
     * Reloads the adapter for contact.jid on a posted runnable and jumps to the end only when the
     * list has at most one row.
     */
    public void refreshMessages() {
        melodyService.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityChatDetails.chatAdapter.loadMessages(contact.jid);
                    ActivityChatDetails.chatAdapter.notifyDataSetChanged();
                    if (ActivityChatDetails.messageList.getCount() <= 1) {
                        ActivityChatDetails.messageList.setSelectionFromTop(chatAdapter.getCount(), 0);
                        ActivityChatDetails.messageList.setSelection(ActivityChatDetails.messageList.getCount());
                    }
                } catch (ConcurrentModificationException | IllegalStateException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Ignores cancelled pickers. 94 saves the picked background and applies it, 68 asks for a
     * password and uploads a room avatar, and 22 sends a picked image. Only the 22 branch checks
     * that data is non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 94) {
            Uri chatImage = data.getData();
            melodyService.setPreference("imgchatx", chatImage.toString());
            this.applyBackground();
        } else if(requestCode == 68) {
            final Uri roomAvatarUri = data.getData();
            AlertDialog.Builder passwordDialog = new AlertDialog.Builder(this);
            View dialogLayout = this.getLayoutInflater().inflate(R.layout.custom_dialog, null);
            passwordDialog.setView(dialogLayout);
            final EditText txtPassword = dialogLayout.findViewById(R.id.edit1);
            passwordDialog.setTitle("Add Password");
            passwordDialog.setPositiveButton(this.getString(R.string.ok_a), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The password entered here becomes the "Connection" header of the upload
                    // request.
                    new UploadRoomAvatarTask(ChatSource.getFilePath(ActivityChatDetails.this, roomAvatarUri), contact.jid, txtPassword.getText().toString()).execute(new String[0]);
                }
            });
            passwordDialog.setNegativeButton(this.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            passwordDialog.create().show();
        } else if (requestCode == 22 && data != null) {
            ChatMessage msg;
            if (!isMuc) {
                Uri chatImage = data.getData();
                // The picked image is copied through ChatSource.copyFile and that copy's path goes
                // into the message.
                msg = new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(), contact, getString(R.string.image), true, "img", ChatMessage.DeliveryStatus.none, false, false, null, null, ChatSource.copyFile(ChatSource.getFilePath(this, chatImage), this), 0, null);
            } else {
                Uri chatImage = data.getData();
                String msgColor = prefs.getString("msgcolornew", "@");
                msg = new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(), contact, getString(R.string.image), true, "img", ChatMessage.DeliveryStatus.none, false, true, msgColor, myNickname, ChatSource.copyFile(ChatSource.getFilePath(this, chatImage), this), 0, null);
            }

            MessageStore.saveMessage(msg);
            // Scrolls to the end so the new message is visible.
            messageList.setSelectionFromTop(chatAdapter.getCount(), 0);
            messageList.requestFocus();
        }
    }

    /**
     * Closes the start drawer, then the end drawer, if either is open. With both closed: selection
     * mode is left first, a member chat opened from the drawer returns to its room, a chat opened
     * from the main screen goes back and reopens MainActivity with CLEAR_TOP, and anything else is
     * plain back.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout layout = this.findViewById(R.id.drawer_layout);
        int gravity = Gravity.START;
        if (!this.drawerLayout.isDrawerOpen(Gravity.START)) {
            gravity = Gravity.END;
            if (!this.drawerLayout.isDrawerOpen(Gravity.END)) {
                if (chatMode == ChatMode.multi) {
                    this.clearSelection(contact.jid);
                    return;
                }
                Intent intent;
                if (openedFromMucNav) {
                    openedFromMucNav = false;
                    intent = new Intent(this, ActivityChatDetails.class);
                    intent.putExtra("jid", StringUtils.parseBareAddress(contact.jid));
                } else {
                    if (!openedFromMain) {
                        super.onBackPressed();
                        return;
                    }
                    super.onBackPressed();
                    intent = (new Intent(this, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                this.startActivity(intent);
                this.finish();
                return;
            }
        }
        layout.closeDrawer(gravity);
    }

    @Override
    @SuppressLint({"ResourceType"})
    protected void onCreate(Bundle savedInstanceState) {
        // uiHandler is created before any view work because later setup posts to it.
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();
        this.setContentView(R.layout.activity_chat_detailsz);
        this.uploadTitleView = this.findViewById(R.id.fromupload);
        this.animationView = (FPSTextureView)this.findViewById(R.id.animation_texture_view);
        this.animationView.addChild(this.sparkleSprites);
        melodyService = MelodyService.getInstance();
        blockPrefs = this.getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE);
        Intent intent = this.getIntent();
        jid = intent.getExtras().getString("jid");
        // The contact comes from a serialized Member extra, else from the members cache; a
        // placeholder using the jid as address and nickname is registered when both are missing.
        if (intent.getExtras().getSerializable(contactKey) != null) {
            contact = (Member)intent.getExtras().getSerializable(contactKey);
        } else {
            contact = AppState.members.getMember(jid);
        }

        if (contact == null) {
            Member member = new Member();
            member.jid = jid;
            member.nickname = jid;
            member.presenceStatus = 6;
            member.type = Member.MemberType.user;
            AppState.members.addMember(member);
            contact = AppState.members.getMember(jid);
        }

        playerLayout = this.findViewById(R.id.player_layout);
        playButton = this.findViewById(R.id.play_audio);
        this.cancelAudioButton = this.findViewById(R.id.cancel_audio);
        mediaSeekBar = this.findViewById(R.id.media_seekbar);
        runTimeText = this.findViewById(R.id.run_time);
        totalTimeText = this.findViewById(R.id.total_time);
        // One player per onCreate, sharing the completion, error, seek bar and button listeners
        // declared above.
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnCompletionListener(this.completionListener);
        audioPlayer.setOnErrorListener(this.errorListener);
        mediaSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
        playButton.setOnClickListener(this.audioButtonListener);
        this.cancelAudioButton.setOnClickListener(this.audioButtonListener);
        this.attachButton = this.findViewById(R.id.imsgsend);
        this.drawerList = this.findViewById(R.id.right_drawer);
        this.drawerLayout = this.findViewById(R.id.drawer_layout);
        this.drawerLayout.setScrimColor(this.getResources().getColor(android.R.color.transparent));
        this.navigationView = (SublimeNavigationView)this.findViewById(R.id.nav_viewz);
        // A room is an address containing "conference" with no resource part; the same address
        // with a resource is a private chat with one member.
        if (contact.jid.contains("conference") && StringUtils.parseResource(contact.jid) == "") {
            isMuc = true;
            mucChat = melodyService.getRoomChats(MelodyService.accountJid).get(contact.jid);
            if (mucChat != null) {
                myNickname = mucChat.getNickname();
            }

            // Tapping a member opens a new instance for that member's full jid and finishes this
            // one, flagging openedFromMucNav so Back returns to the room.
            this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        ListItem item = (ListItem)parent.getItemAtPosition(position);
                        if (!item.isGroup()) {
                            ActivityChatDetails.openedFromMucNav = true;
                            ActivityChatDetails.contact = AppState.members.getMember(item.getJid());
                            Intent chatIntent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                            chatIntent.putExtra("jid", item.getJid());
                            ActivityChatDetails.this.startActivity(chatIntent);
                            ActivityChatDetails.this.finish();
                        }
                    } catch (Exception ignored) {
                    }

                }
            });
            // Long-press passes the member's resource, their nickname, to showContactMenu; group
            // headers return false so the press is not consumed.
            this.drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ListItem item = (ListItem)parent.getItemAtPosition(position);
                    if (!item.isGroup()) {
                        ActivityChatDetails.this.showContactMenu(ActivityChatDetails.contact.jid, StringUtils.parseResource(item.getJid()));
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } else {
            // One-to-one chats hide both drawers and lock them closed.
            isMuc = false;
            this.drawerList.setVisibility(View.GONE);
            this.navigationView.setVisibility(View.GONE);
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        this.nameText = (TextView)this.navigationView.getHeaderView().findViewById(R.id.myname);
        this.roleText = (TextView)this.navigationView.getHeaderView().findViewById(R.id.myadmin);
        this.nameEditButton = (ImageView)this.navigationView.getHeaderView().findViewById(R.id.myname_edit);
        this.avatarImage = (ImageView)this.navigationView.getHeaderView().findViewById(R.id.userxnav);
        // Room navigation menu: background, configuration, unread chats, avatar upload,
        // affiliations, subject, invite, export, clear, leave. Handled items close the start
        // drawer; unknown ids return false.
        this.navigationView.setNavigationMenuEventListener(new OnNavigationMenuEventListener() {
            @Override
            public boolean onNavigationMenuEvent(OnNavigationMenuEventListener.Event event, SublimeBaseMenuItem menuItem) {
                Intent menuIntent;
                switch(menuItem.getItemId()) {
                    case R.id.imgnew:
                        new AlertDialog.Builder(ActivityChatDetails.this).setIcon(R.drawable.ic_edited).setTitle(ActivityChatDetails.this.getString(R.string.Changehechatbackground)).setPositiveButton(ActivityChatDetails.this.getString(R.string.Pictures), null).setNegativeButton(ActivityChatDetails.this.getString(R.string.Restoreold), null).setPositiveButton(ActivityChatDetails.this.getString(R.string.Pictures), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent pickIntent = new Intent("android.intent.action.GET_CONTENT");
                                pickIntent.setType("image/*");
                                ActivityChatDetails.this.startActivityForResult(Intent.createChooser(pickIntent, null), 94);
                            }
                        }).setNegativeButton(ActivityChatDetails.this.getString(R.string.Restoreold), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityChatDetails.melodyService.setPreference("imgchatx", "@");
                                ActivityChatDetails.this.applyBackground();
                            }
                        }).show();
                        break;
                    case R.id.text_with_badge_item_1:
                        menuIntent = new Intent(ActivityChatDetails.this, DataFormActivity.class);
                        menuIntent.putExtra("account", MelodyService.accountJid);
                        menuIntent.putExtra("group", ActivityChatDetails.contact.jid);
                        menuIntent.putExtra("muc", true);
                        ActivityChatDetails.this.startActivity(menuIntent);
                        break;
                    case R.id.text_with_badge_item_11:
                        android.support.v7.app.AlertDialog.Builder unreadDialog = new android.support.v7.app.AlertDialog.Builder(ActivityChatDetails.this);
                        unreadDialog.setTitle(ActivityChatDetails.this.getString(R.string.Unreadmessages));
                        final ContactAdapter adapter = new ContactAdapter(ActivityChatDetails.this);
                        unreadDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list item's status field is used as the chat jid here.
                                String chatJid = ((ContactListItem)adapter.getItem(which)).getStatus();
                                // Switching to another room happens in place: it reassigns the
                                // static jid, contact.jid and mucChat, rewrites the intent extra
                                // and calls onResume directly to reload. A room that has not been
                                // joined only shows a notice. Other jids open a new instance.
                                if (chatJid.contains("conference") && StringUtils.parseResource(chatJid) == "") {
                                    if (!ActivityChatDetails.melodyService.getRoomChats(MelodyService.accountJid).containsKey(chatJid)) {
                                        com.e.b.a(ActivityChatDetails.activityInstance, ActivityChatDetails.this.getString(R.string.Imnotconnectedtotheroom));
                                        return;
                                    }

                                    ActivityChatDetails.contact.jid = chatJid;
                                    ActivityChatDetails.jid = chatJid;
                                    ActivityChatDetails.mucChat = ActivityChatDetails.melodyService.getRoomChats(MelodyService.accountJid).get(chatJid);
                                    ActivityChatDetails.this.getIntent().putExtra("jid", chatJid);
                                    ActivityChatDetails.this.roomMemberAdapter = new RoomMemberAdapter(ActivityChatDetails.this, MelodyService.accountJid, chatJid);
                                    ActivityChatDetails.this.onResume();
                                } else {
                                    Intent chatIntent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                                    chatIntent.putExtra("account", MelodyService.accountJid);
                                    chatIntent.putExtra("jid", chatJid);
                                    ActivityChatDetails.this.startActivity(chatIntent);
                                    ActivityChatDetails.this.finish();
                                }

                            }
                        });
                        unreadDialog.create().show();
                        break;
                    case R.id.text_with_badge_item_15:
                        menuIntent = new Intent("android.intent.action.GET_CONTENT");
                        menuIntent.setType("image/*");
                        ActivityChatDetails.this.startActivityForResult(Intent.createChooser(menuIntent, null), 68);
                        break;
                    case R.id.text_with_badge_item_2:
                        menuIntent = new Intent(ActivityChatDetails.this, Owner.class);
                        menuIntent.putExtra("account", MelodyService.accountJid);
                        menuIntent.putExtra("group", ActivityChatDetails.contact.jid);
                        ActivityChatDetails.this.startActivity(menuIntent);
                        break;
                    case R.id.text_with_badge_item_3:
                        menuIntent = new Intent(ActivityChatDetails.this, SubjectActivity.class);
                        menuIntent.putExtra("account", MelodyService.accountJid);
                        menuIntent.putExtra("jid", ActivityChatDetails.contact.jid);
                        ActivityChatDetails.this.startActivity(menuIntent);
                        break;
                    case R.id.text_with_badge_item_4:
                        MucDialogs.showInviteDialog(ActivityChatDetails.this, MelodyService.accountJid, ActivityChatDetails.contact.jid);
                        break;
                    case R.id.text_with_badge_item_51:
                        (new ChatListFragment.ExportChatTask(ActivityChatDetails.this, ActivityChatDetails.contact.jid, ActivityChatDetails.this.snackbarLayout)).execute(new Void[0]);
                        break;
                    case R.id.text_with_badge_item_513:
                        // Clears the in-memory list for this chat and relaunches the activity on
                        // the bare address; stored rows are left in place.
                        ActivityChatDetails.melodyService.setMessages(MelodyService.accountJid, ActivityChatDetails.contact.jid, new ArrayList());
                        menuIntent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                        menuIntent.putExtra("jid", StringUtils.parseBareAddress(ActivityChatDetails.contact.jid));
                        ActivityChatDetails.this.startActivity(menuIntent);
                        ActivityChatDetails.this.finish();
                        break;
                    // Leaving finishes the screen, drops the room from joinedRooms and removes the
                    // chat from the service.
                    case R.id.text_with_badge_item_6:
                        ActivityChatDetails.this.finish();
                        RoomParticipantListener.joinedRooms.remove(ActivityChatDetails.contact.jid);
                        ActivityChatDetails.melodyService.removeChat(MelodyService.accountJid, ActivityChatDetails.contact.jid);
                        break;
                    default:
                        return false;
                }

                if(ActivityChatDetails.this.drawerLayout.isDrawerOpen(Gravity.START)) {
                    ActivityChatDetails.this.drawerLayout.closeDrawer(Gravity.START);
                }

                return true;
            }
        });
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        activityInstance = this;
        this.setupToolbar();

        // On open: hide the scroll button, reload members, refresh the header, and close the end
        // drawer if both drawers are open. The toggle is attached only for rooms.
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!ActivityChatDetails.this.scrollFab.isHidden()) {
                    ActivityChatDetails.this.scrollFab.hide();
                }

                ActivityChatDetails.this.reloadMembers();
                ActivityChatDetails.this.updateOccupantInfo();
                if (ActivityChatDetails.this.drawerLayout.isDrawerOpen(Gravity.START) && ActivityChatDetails.this.drawerLayout.isDrawerOpen(Gravity.END)) {
                    ActivityChatDetails.this.drawerLayout.closeDrawer(Gravity.END);
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        if (isMuc) {
            this.drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }

        messageList = this.findViewById(R.id.listview);
        // The adapter is loaded for jid and scrolled to its last row before the input pane is
        // built.
        this.messages = melodyService.getMessages(MelodyService.accountJid, contact.jid);
        chatAdapter = new ChatListAdapter(this, contact);
        chatAdapter.loadMessages(jid);
        messageList.setAdapter(chatAdapter);
        messageList.setSelectionFromTop(chatAdapter.getCount(), 0);
        messageList.requestFocus();
        messageList.setOnScrollListener(this);
        this.registerForContextMenu(messageList);
        // Must run after setupToolbar, since it sets the toolbar's transition name.
        this.setupInputPane();
        ChatSource.init(this);
        // Registered here and again in onResume; onPause removes the listener.
        AppState.eventDispatcher.addListener(this, 1500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // Stored statically so inflateMenu can rebuild the menu later without a framework
        // callback.
        ActivityChatDetails.menu = optionsMenu;
        this.inflateMenu();
        return true;
    }

    /**
     * Ends the progress loop and releases the shared player, then nulls it so static callers hit
     * their null catches.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.removeCallbacks(progressRunnable);
        }

        if (audioPlayer != null) {
            audioPlayer.stop();
        }

        if (audioPlayer != null) {
            audioPlayer.reset();
        }

        if (audioPlayer != null) {
            audioPlayer.release();
        }

        audioPlayer = null;
    }

    /**
     * The add item breaks out of the switch to the shared tail that opens the add-contact dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case R.id.add:
                break;
            case R.id.block:
                // Blocking adds the jid's local part to blockedUsers and writes "jid_<local part>"
                // to the block preferences; unblocking removes both. The menu is then rebuilt to
                // flip the title.
                if(AppState.blockedUsers.find(StringUtils.parseName(jid)) == null) {
                    BlockedUser blocked = new BlockedUser();
                    blocked.jid = StringUtils.parseName(jid);
                    AppState.blockedUsers.add(blocked);
                    SharedPreferences.Editor pref = this.getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE).edit();
                    pref.putString("jid_" + StringUtils.parseName(jid), StringUtils.parseName(jid));
                    pref.apply();
                } else {
                    SharedPreferences.Editor editor = blockPrefs.edit();
                    editor.remove("jid_" + StringUtils.parseName(jid));
                    editor.apply();
                    BlockedUser blocked = AppState.blockedUsers.find(StringUtils.parseName(jid));
                    AppState.blockedUsers.remove(blocked);
                }

                this.inflateMenu();
                return true;
            case R.id.boost:
                // The second button setters replace the null listeners set first.
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_boost_colored).setTitle(this.getString(R.string.Raisechatroom)).setMessage(R.string.Pictureszxc).setPositiveButton(this.getString(R.string.Confirmupload), (DialogInterface.OnClickListener)null).setNegativeButton(this.getString(R.string.cancel_a), (DialogInterface.OnClickListener)null).setPositiveButton(this.getString(R.string.Confirmupload), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Boosting needs at least 1500 in PacketHandler.fundsValue parsed as an
                        // integer; otherwise a low-credit dialog offers to open the purchase
                        // screen with request 11.
                        if(Integer.valueOf(PacketHandler.fundsValue).intValue() >= 1500) {
                            ActivityChatDetails.this.sendUploadRoomMessage();
                            return;
                        }
                        new AlertDialog.Builder(ActivityChatDetails.this).setIcon(R.drawable.ic_send_cancel_dnd).setTitle(ActivityChatDetails.this.getString(R.string.Lowcredit)).setMessage(ActivityChatDetails.this.getString(R.string.reditpointsPleasebuypointstocontinue)).setPositiveButton(ActivityChatDetails.this.getString(R.string.Buypoints), (DialogInterface.OnClickListener)null).setNegativeButton(ActivityChatDetails.this.getString(R.string.cancel_a), (DialogInterface.OnClickListener)null).setPositiveButton(ActivityChatDetails.this.getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityChatDetails.this.startActivityForResult(new Intent(ActivityChatDetails.this, service.class), 11);
                            }
                        }).setNegativeButton(ActivityChatDetails.this.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

                    }
                }).setNegativeButton(this.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                return true;
            case R.id.call:
                // Only shows a fixed notice string; no call is started here.
                com.e.b.b(activityInstance, "\u0642\u0631\u064a\u0628\u0627");
                return true;
            // Copies the selected messages, then leaves selection mode.
            case R.id.copy:
                this.copyMessages();
                this.clearSelection(contact.jid);
                return true;
            case R.id.delete_history:
                // Clears both the in-memory list and the stored rows for this jid, then swaps in a
                // fresh adapter.
                melodyService.setMessages(MelodyService.accountJid, contact.jid, new ArrayList());
                this.getContentResolver().delete(MelodyProvider.MESSAGES_URI, "jid = ?", new String[]{contact.jid});
                chatAdapter = new ChatListAdapter(this, contact);
                messageList.setAdapter(chatAdapter);

                try {
                    chatAdapter.notifyDataSetChanged();
                } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
                    e.printStackTrace();
                }

                return true;
            case R.id.export_history:
                (new ChatListFragment.ExportChatTask(this, contact.jid, this.snackbarLayout)).execute(new Void[0]);
                return true;
            // Shares the selected messages as text through SendToActivity. The text is built
            // before clearSelection unselects them.
            case R.id.finish: {
                this.inflateMenu();
                Intent shareIntent = new Intent(this, SendToActivity.class);
                shareIntent.putExtra("jid", contact.jid);
                shareIntent.putExtra("account", MelodyService.accountJid);
                shareIntent.putExtra("toll", true);
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", this.buildExportText());
                this.clearSelection(contact.jid);
                this.startActivity(shareIntent);
                return true;
            }
            // Toggles the member drawer; closing it drops the adapter, and reloadMembers builds a
            // fresh one on the next open.
            case R.id.sidebar: {
                DrawerLayout layout = this.findViewById(R.id.drawer_layout);
                if (layout.isDrawerOpen(Gravity.START)) {
                    layout.closeDrawer(Gravity.START);
                }

                try {
                    if (!layout.isDrawerOpen(Gravity.END)) {
                        layout.openDrawer(Gravity.END);
                        if (!this.scrollFab.isHidden()) {
                            this.scrollFab.hide();
                            return true;
                        }
                    } else {
                        layout.closeDrawer(Gravity.END);
                        this.drawerList.setAdapter(null);
                    }
                } catch (IllegalArgumentException ignored) {
                }

                return true;
            }
            // Empties the list and has the adapter load the full history, then reloads the view.
            case R.id.history:
                try {
                    melodyService.setMessages(MelodyService.accountJid, contact.jid, new ArrayList());
                    chatAdapter.loadHistory(activityInstance, contact, true);

                    try {
                        this.refreshMessages();
                        return true;
                    } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
                        e.printStackTrace();
                        return true;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return true;
                }
            case R.id.imgnew:
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_edited).setTitle(this.getString(R.string.Changehechatbackground)).setPositiveButton(this.getString(R.string.Pictures), null).setNegativeButton(this.getString(R.string.Restoreold), null).setPositiveButton(this.getString(R.string.Pictures), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent pickIntent = new Intent("android.intent.action.GET_CONTENT");
                        pickIntent.setType("image/*");
                        ActivityChatDetails.this.startActivityForResult(Intent.createChooser(pickIntent, null), 94);
                    }
                }).setNegativeButton(this.getString(R.string.Restoreold), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityChatDetails.melodyService.setPreference("imgchatx", "@");
                        ActivityChatDetails.this.applyBackground();
                    }
                }).show();
                return true;
            // For an address containing "conference", presence code "2" means the person is not in
            // the room and only a notice is shown; otherwise the profile opens with a slide
            // animation.
            case R.id.info:
                try {
                    Presence presence = melodyService.getPresence(MelodyService.accountJid, contact.jid);
                    if (contact.jid.contains("conference")) {
                        if (this.presenceCode(presence) == "2") {
                            com.e.b.b(activityInstance, this.getString(R.string.Thepersonisnotcurrentlyintheroom));
                            return true;
                        }
                        Intent profileIntent = new Intent(this, PageProfailShow.class);
                        profileIntent.putExtra("jid", contact.jid);
                        this.startActivity(profileIntent);
                        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        return true;
                    }
                    Intent profileIntent = new Intent(this, PageProfailShow.class);
                    profileIntent.putExtra("jid", contact.jid);
                    this.startActivity(profileIntent);
                    this.overridePendingTransition(R.anim.slide_up, R.anim.slide_bottom);
                    return true;
                } catch (Exception e) {
                    break;
                }
            case R.id.vedio:
                // Only shows a fixed notice string; no video call is started here.
                com.e.b.b(activityInstance, "\u0642\u0631\u064a\u0628\u0627");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        RosterFragment.showAddDialog(this, null);
        return true;
    }

    @Override
    public void onPause() {
        // Clears typing, saves the unsent text as a draft for this contact, stops listening for
        // events and sends "active" for one-to-one chats.
        super.onPause();
        melodyService.clearTyping("me");
        melodyService.saveDraft(contact.jid, messageInput.getText().toString());
        AppState.eventDispatcher.removeListener(this);
        if (!isMuc) {
            melodyService.setChatState(MelodyService.accountJid, jid, ChatState.active);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the send counter that checkMessageLimit persists.
        this.sentCount = prefs.getInt("svd_posqzsd", 0);
        // Re-sends the last presence once if the service has one pending.
        if (melodyService.presencePending) {
            melodyService.presencePending = false;
            melodyService.setStatus(melodyService.lastPresence.getStatus(), melodyService.lastPresence.getMode().name(), 0);
        }

        // Toolbar colour comes from pref "tollb_arcolorb", with a built-in default colour int.
        int toolbarColor = prefs.getInt("tollb_arcolorb", -13547843);
        this.toolbar.setBackgroundColor(toolbarColor);
        messageInput.setText(melodyService.getDraft(contact.jid));
        AppExitHelper.register(this, MelodyService.accountJid, contact.jid);
        // "tochat" marks a launch from the main screen, which changes what Back does.
        this.openedFromMain = this.getIntent().getBooleanExtra("tochat", false);
        melodyService.addEventListener(MelodyService.accountJid, contact.jid, this);
        melodyService.clearTyping(contact.jid);
        melodyService.markRead(MelodyService.accountJid, contact.jid);
        melodyService.loadDraft(MelodyService.accountJid, contact.jid);
        melodyService.refreshContact(MelodyService.accountJid, contact.jid);
        // Starts a chat session when the contact is not yet in the service's contact list.
        if (!melodyService.getContacts(MelodyService.accountJid).contains(contact.jid)) {
            melodyService.startChat(MelodyService.accountJid, contact.jid);
        }

        // Only an empty in-memory list triggers loading the last ten stored messages; a corrupt
        // status value lands in the RuntimeException catch.
        if (melodyService.getMessages(MelodyService.accountJid, contact.jid).isEmpty()) {
            try {
                this.loadHistory(false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        this.updateStatusText();
        this.typingState = false;
        this.applyBackground();
        AppState.eventDispatcher.addListener(this, 1500);

        try {
            this.refreshMessages();
            List<ChatMessage> list = melodyService.getMessages(MelodyService.accountJid, contact.jid);
            // Same receipt pass as event 4, so messages that arrived while paused are marked read
            // on return.
            if (list != null && !isMuc) {
                for (ChatMessage m : list) {
                    if (m.getStatus() != ChatMessage.DeliveryStatus.red && !m.isMine()) {
                        melodyService.markDelivered(melodyService.getConnection(MelodyService.accountJid), contact.jid, m.getId());
                        MessageStore.updateReceivedStatusQuietly(contact.jid, m.getId(), ChatMessage.DeliveryStatus.red);
                    }
                }
            }
        } catch (ConcurrentModificationException | NullPointerException e) {
            e.printStackTrace();
        }

        messageList.setSelection(messageList.getCount());
    }

    /**
     * lastVisible counts rows through the last visible one. Example with 50 rows: first 40 and 10
     * visible gives 50, so the button hides; first 38 gives 48, below 49, so it shows; 49 changes
     * nothing, leaving a one-row dead zone.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisible = firstVisibleItem + visibleItemCount;
        if (lastVisible == totalItemCount) {
            this.scrollFab.hide();
        } else if (lastVisible < totalItemCount - 1) {
            DrawerLayout layout = this.findViewById(R.id.drawer_layout);
            // The button stays hidden while either drawer is open.
            if (!layout.isDrawerOpen(Gravity.END) && !layout.isDrawerOpen(Gravity.START)) {
                this.scrollFab.show();
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Builds the input row. A tap on send sends text; holding send on empty input records a voice
     * note, sliding left cancels it, and releasing sends it. The touch listener also forwards each
     * event to the button, so the click listener still fires.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    public void setupInputPane() {
        this.snackbarLayout = this.findViewById(R.id.snackbarCoordinatorLayout);
        this.rootView = this.findViewById(R.id.rootviow);
        this.smileButton = this.findViewById(R.id.smileImage);
        this.smileButton.setColorFilter(new PorterDuffColorFilter(-5723992, PorterDuff.Mode.MULTIPLY));
        this.smileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityChatDetails.this.emojiPopup.toggle();
            }
        });
        this.sendButton = this.findViewById(R.id.SendButton);
        this.sendButton.setColorFilter(new PorterDuffColorFilter(-10309397, PorterDuff.Mode.MULTIPLY));
        LinearLayout inputPane = this.findViewById(R.id.InpugrtPaneggl);
        messageInput = this.findViewById(R.id.messageInput);
        messageInput.setBackgroundDrawable(null);
        messageInput.setTextColor(Color.BLACK);
        messageInput.setHintTextColor(-5066062);
        messageInput.setMaxLines(5);
        this.initEmojiPopup();
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityChatDetails.this.emojiPopup.dismiss();
            }
        });
        android.support.v4.view.ViewCompat.setTransitionName(inputPane, contactKey);
        android.support.v4.view.ViewCompat.setTransitionName(this.toolbar, toolbarTransitionKey);
        this.sendButton.setEnabled(true);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input sends nothing; a hold on empty input is handled by the touch
                // listener instead.
                if (ActivityChatDetails.messageInput.getText().length() > 0) {
                    // Turn the emoji placeholder characters back into their text codes
                    String body = ActivityChatDetails.messageInput.getText().toString().replaceAll("\u111a", "[:-}")
                            .replaceAll("\u222a", ":-)").replaceAll("\u333a", "*SCRATCH*").replaceAll("\u444a", ":-(")
                            .replaceAll("\u555a", ";-)").replaceAll("\u666a", ":-P").replaceAll("\u777a", "8-)")
                            .replaceAll("\u888a", ":-D").replaceAll("\u999a", ":-[").replaceAll("\u119a", "O:-)")
                            .replaceAll("\u118a", "=-O").replaceAll("\u111b", ":-*").replaceAll("\u112b", "8-(")
                            .replaceAll("\u113b", "X-.").replaceAll("\u114b", ">:O").replaceAll("\u564b", ":-|")
                            .replaceAll("\u117b", "*jokingly*").replaceAll("\u118b", "]:->")
                            .replaceAll("\u119b", "*KISSED*").replaceAll("\u110b", "*ROFL*").replaceAll("\u411b", "8-|")
                            .replaceAll("\u413b", ":help:").replaceAll("\u414b", "*wassup*")
                            .replaceAll("\u415b", ":STOP:").replaceAll("\u416b", "*KISSING*")
                            .replaceAll("\u417b", "@}->--").replaceAll("\u418b", ":FIGA:")
                            .replaceAll("\u419b", ":BEER:").replaceAll("\u420b", ":IN LOVE:")
                            .replaceAll("\u512b", ":JOKINGLY:").replaceAll("\u513b", "=:OO")
                            .replaceAll("\u514b", ":HI:").replaceAll("\u515b", "*BYE*").replaceAll("\u516b", "*YES*")
                            .replaceAll("\u517b", ":reads:").replaceAll("\u518b", ":WALL:")
                            .replaceAll("\u519b", "*WRITE*").replaceAll("\u520b", ":dntknw:")
                            .replaceAll("\u612b", ":-#").replaceAll("\u613b", "*OK*").replaceAll("\u614b", "*SORRY*")
                            .replaceAll("\u615b", ":lol:").replaceAll("\u616b", "*PARDON*").replaceAll("\u6171", "*NO*")
                            .replaceAll("\u618b", ":crazy:").replaceAll("\u619b", ":BRAVO:");
                    // Room messages go through mucChat with the colour and image prefs and
                    // myNickname, then count toward checkMessageLimit; failures are swallowed and
                    // the input is still cleared.
                    if (ActivityChatDetails.isMuc) {
                        try {
                            ActivityChatDetails.mucChat.sendMessage(body, ActivityChatDetails.prefs, ActivityChatDetails.contact, ActivityChatDetails.myNickname);
                            ActivityChatDetails.this.checkMessageLimit();
                        } catch (Exception ignored) {
                        }
                    } else if (!body.contains("nkatsaddnew") && !body.contains("settmyz") && !body.contains("nkatsaddhdya")) {
                        String id = "" + System.currentTimeMillis();
                        String stamp = ChatSource.currentStamp();
                        // Outgoing one-to-one text: the id is the millisecond time, status send,
                        // with no file, colour or nickname.
                        ChatMessage message = new ChatMessage(id, stamp, ActivityChatDetails.contact, body, true, "msg", ChatMessage.DeliveryStatus.send, false, false, null, null, null, 0, null);
                        ActivityChatDetails.melodyService.sendMessage(message);
                    } else {
                        ActivityChatDetails.messageInput.setText("");
                        return;
                    }

                    ActivityChatDetails.messageInput.setText("");
                    // Scrolls to the end so the just-sent message is in view.
                    ActivityChatDetails.messageList.setSelectionFromTop(chatAdapter.getCount(), 0);
                }

            }
        });
        this.recordPanel = this.findViewById(R.id.record_panel);
        this.recordingTimeText = this.findViewById(R.id.recording_time_text);
        this.recordingImage = this.findViewById(R.id.recording_img);
        this.slideToCancelText = this.findViewById(R.id.slideToCancelTextView);
        this.slideText = this.findViewById(R.id.slideText);
        this.sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Animation animation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomout);
                // Starting a recording: input and smile button are hidden, the slide hint is
                // reset, and a recorder writes mic audio to the millisecond-named file. A failed
                // prepare or start is only logged, so the panel and timer still appear.
                if (event.getAction() == MotionEvent.ACTION_DOWN && ActivityChatDetails.this.inputEmpty) {
                    MediaPlayer sound = MediaPlayer.create(ActivityChatDetails.this.getBaseContext(), R.raw.sound_out);
                    sound.setOnCompletionListener(player -> player.release());
                    sound.start();
                    ActivityChatDetails.messageInput.setVisibility(View.GONE);
                    ActivityChatDetails.this.smileButton.setVisibility(View.GONE);
                    Animation zoomIn = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomin);
                    ActivityChatDetails.this.sendButton.startAnimation(zoomIn);
                    Animation inTop = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.in_top5);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)ActivityChatDetails.this.slideText.getLayoutParams();
                    params.leftMargin = ActivityChatDetails.dpToPx(30.0F);
                    ActivityChatDetails.this.slideText.setLayoutParams(params);
                    ViewUtils.setAlpha(ActivityChatDetails.this.slideText, 1.0F);
                    ActivityChatDetails.this.slideStartX = -1.0F;
                    // Creates the Sent folder on first use so the recorder can write into it.
                    File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chat All New/Audio/Sent/");
                    if(!path.exists()) {
                        path.mkdirs();
                    }

                    Date date = new Date();
                    new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(date);
                    ActivityChatDetails.this.audioFileName = "" + System.currentTimeMillis();
                    // Releases any recorder left from an earlier press before creating a new one.
                    if(ActivityChatDetails.this.recorder != null) {
                        ActivityChatDetails.this.recorder.release();
                    }

                    ActivityChatDetails.this.recorder = new MediaRecorder();
                    ActivityChatDetails.this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    // MediaRecorder requires output format before encoder, and both before
                    // prepare; changing this order throws IllegalStateException.
                    ActivityChatDetails.this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    ActivityChatDetails.this.recorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chat All New/Audio/Sent/" + ActivityChatDetails.this.audioFileName + ".3gpp");
                    ActivityChatDetails.this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                    try {
                        ActivityChatDetails.this.recorder.prepare();
                        ActivityChatDetails.this.recorder.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Re-arms release handling and starts the one-second display timer.
                    ActivityChatDetails.this.recordCancelable = true;
                    ActivityChatDetails.this.startRecordTimer();
                    // Stops parent views from taking the gesture as a scroll, so move and up
                    // events keep arriving here.
                    ActivityChatDetails.this.sendButton.getParent().requestDisallowInterceptTouchEvent(true);
                    ActivityChatDetails.this.recordPanel.setVisibility(View.VISIBLE);
                    ActivityChatDetails.this.recordingTimeText.startAnimation(inTop);
                    ActivityChatDetails.this.recordingImage.startAnimation(inTop);
                    ActivityChatDetails.this.slideToCancelText.startAnimation(inTop);
                    // Keeps the following move and up events on the recording path.
                    ActivityChatDetails.this.inputEmpty = true;
                    AlphaAnimation blink = new AlphaAnimation(0.2F, 1.0F);
                    blink.setDuration(500L);
                    blink.setRepeatCount(Animation.INFINITE);
                    blink.setFillAfter(true);
                    ActivityChatDetails.this.recordingImage.startAnimation(blink);
                    // Announces recording to one-to-one contacts as the play chat state.
                    if(!ActivityChatDetails.isMuc) {
                        ActivityChatDetails.melodyService.setChatState(MelodyService.accountJid, ActivityChatDetails.jid, ChatState.play);
                    }
                } else if((event.getAction() == MotionEvent.ACTION_UP && ActivityChatDetails.this.inputEmpty && ActivityChatDetails.this.recordCancelable) || (event.getAction() == MotionEvent.ACTION_CANCEL && ActivityChatDetails.this.inputEmpty && ActivityChatDetails.this.recordCancelable)) {
                    ActivityChatDetails.this.sendButton.startAnimation(animation);
                    ActivityChatDetails.this.slideStartX = -1.0F;
                    MediaPlayer sound = MediaPlayer.create(ActivityChatDetails.this.getBaseContext(), R.raw.message);
                    sound.setOnCompletionListener(player -> player.release());
                    sound.start();
                    ActivityChatDetails.this.stopRecording(ActivityChatDetails.this.audioFileName);
                    ActivityChatDetails.this.stopRecordTimer();
                    ActivityChatDetails.this.recordPanel.setVisibility(View.GONE);
                    ActivityChatDetails.messageInput.setVisibility(View.VISIBLE);
                    ActivityChatDetails.this.smileButton.setVisibility(View.VISIBLE);
                    if(!ActivityChatDetails.isMuc) {
                        ActivityChatDetails.melodyService.setChatState(MelodyService.accountJid, ActivityChatDetails.jid, ChatState.active);
                    }
                } else if(event.getAction() == MotionEvent.ACTION_MOVE && ActivityChatDetails.this.inputEmpty) {
                    float x = event.getX();
                    // Past the threshold the clip is stopped and deleted, and recordCancelable is
                    // cleared so the final release does not try to send.
                    if(x < -ActivityChatDetails.this.cancelThreshold) {
                        ActivityChatDetails.this.sendButton.startAnimation(animation);
                        ActivityChatDetails.this.smileButton.setVisibility(View.VISIBLE);

                        try {
                            if(ActivityChatDetails.this.recorder != null) {
                                try {
                                    ActivityChatDetails.this.recorder.stop();
                                    ActivityChatDetails.this.recorder.reset();
                                    ActivityChatDetails.this.recorder.release();
                                    ActivityChatDetails.this.recorder = null;
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }

                            ActivityChatDetails.this.recordingTimeText.setText("00:00");
                            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chat All New/Audio/Sent/" + ActivityChatDetails.this.audioFileName + ".3gpp").delete();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chat All New/Audio/Sent/" + ActivityChatDetails.this.audioFileName + ".3gpp").delete();
                        }

                        ActivityChatDetails.this.stopRecordTimer();
                        ActivityChatDetails.this.recordCancelable = false;
                        ActivityChatDetails.this.recordPanel.setVisibility(View.GONE);
                        ActivityChatDetails.messageInput.setVisibility(View.VISIBLE);
                        if(!ActivityChatDetails.isMuc) {
                            ActivityChatDetails.melodyService.setChatState(MelodyService.accountJid, ActivityChatDetails.jid, ChatState.active);
                        }

                        return true;
                    }

                    // position adds ViewUtils.getOffset of the button to x.
                    float position = x + ViewUtils.getOffset(ActivityChatDetails.this.sendButton);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)ActivityChatDetails.this.slideText.getLayoutParams();
                    // The slide hint follows the finger and fades: alpha = distance / threshold +
                    // 1, clamped to 0..1. Example: threshold 80 and drag -40 gives 0.5, -80 gives
                    // 0, +20 gives 1.
                    if(ActivityChatDetails.this.slideStartX != -1.0F) {
                        float distance = position - ActivityChatDetails.this.slideStartX;
                        params.leftMargin = ActivityChatDetails.dpToPx(30.0F) + (int)distance;
                        ActivityChatDetails.this.slideText.setLayoutParams(params);
                        float alpha = distance / ActivityChatDetails.this.cancelThreshold + 1.0F;
                        if(alpha > 1.0F) {
                            alpha = 1.0F;
                        } else if(alpha < 0.0F) {
                            alpha = 0.0F;
                        }

                        ViewUtils.setAlpha(ActivityChatDetails.this.slideText, alpha);
                    }

                    // Tracking starts when the finger first reaches the hint's right edge plus 30
                    // dp. The threshold becomes half the free panel width: panel 400, hint 200
                    // gives (400 - 200 - 48) / 2 = 76; results outside 1..80 use 80.
                    if(position <= ViewUtils.getOffset(ActivityChatDetails.this.slideText) + ActivityChatDetails.this.slideText.getWidth() + ActivityChatDetails.dpToPx(30.0F) && ActivityChatDetails.this.slideStartX == -1.0F) {
                        ActivityChatDetails.this.slideStartX = position;
                        ActivityChatDetails.this.cancelThreshold = (ActivityChatDetails.this.recordPanel.getMeasuredWidth() - ActivityChatDetails.this.slideText.getMeasuredWidth() - ActivityChatDetails.dpToPx(48.0F)) / 2.0F;
                        if(ActivityChatDetails.this.cancelThreshold <= 0.0F || ActivityChatDetails.this.cancelThreshold > ActivityChatDetails.dpToPx(80.0F)) {
                            ActivityChatDetails.this.cancelThreshold = ActivityChatDetails.dpToPx(80.0F);
                        }
                    }

                    // Dragging the hint more than 50 dp right snaps it back, fully opaque, and
                    // restarts tracking.
                    if(params.leftMargin > ActivityChatDetails.dpToPx(50.0F)) {
                        params.leftMargin = ActivityChatDetails.dpToPx(50.0F);
                        ActivityChatDetails.this.slideText.setLayoutParams(params);
                        ViewUtils.setAlpha(ActivityChatDetails.this.slideText, 1.0F);
                        ActivityChatDetails.this.slideStartX = -1.0F;
                    }
                }

                // Returning true claims the gesture; forwarding to onTouchEvent keeps pressed
                // state and click delivery for plain sends.
                v.onTouchEvent(event);
                return true;
            }
        });

        // Added last, after the views it touches are bound.
        messageInput.addTextChangedListener(this.messageTextWatcher);
        this.hideKeyboard();

    }

    /**
     * One line per selected message, "[<stamp>] name: body", with own messages named by the
     * account's local part and others by display name.
     */
    public String buildExportText() {
        String data = "";
        for (ChatMessage msg : melodyService.getMessages(MelodyService.accountJid, contact.jid)) {
            if(msg != null && msg.isSelected()) {
                String body = msg.getBody();
                data = data + "[" + msg.getStamp() + "] " + (msg.isMine() ? StringUtils.parseName(MelodyService.accountJid) : MeloDyTalkApp.buildDisplayName(msg.getMember(), jid)) + ": " + body + "\n";
            }
        }

        return data;
    }

    /**
     * Same line format as buildExportText, placed on the clipboard; below API 11 the older
     * text-only clipboard is used.
     */
    public void copyMessages() {
        String data = "";
        for (ChatMessage msg : melodyService.getMessages(MelodyService.accountJid, contact.jid)) {
            if(msg != null && msg.isSelected()) {
                String body = msg.getBody();
                data = data + "[" + msg.getStamp() + "] " + (msg.isMine() ? StringUtils.parseName(MelodyService.accountJid) : MeloDyTalkApp.buildDisplayName(msg.getMember(), jid)) + ": " + body + "\n";
            }
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ((android.text.ClipboardManager) activityInstance.getSystemService(Context.CLIPBOARD_SERVICE)).setText(data);
        } else {
            ((ClipboardManager) activityInstance.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Your OTP", data));
        }

        // Confirms the copy with a notice.
        com.e.b.b(activityInstance, this.getString(R.string.Textcopied));
    }

    /**
     * Runs on the Timer thread once a second. It formats minutes and seconds, each modulo 60, as
     * "%02d:%02d" and posts the text to the UI thread, since views may only change there. Example:
     * 75400 ms gives "01:15"; 3661000 ms gives "01:01" because hours are dropped.
     */
    class RecordingTimerTask extends TimerTask {
        @Override
        public void run() {
            ActivityChatDetails.this.elapsedMs = SystemClock.uptimeMillis() - ActivityChatDetails.this.recordStartTime;
            ActivityChatDetails.this.totalMs = ActivityChatDetails.this.baseMs + ActivityChatDetails.this.elapsedMs;
            final String timeInString = String.format("%02d:%02d", Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(ActivityChatDetails.this.totalMs) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ActivityChatDetails.this.totalMs))), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(ActivityChatDetails.this.totalMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ActivityChatDetails.this.totalMs))));
            long seconds = TimeUnit.MILLISECONDS.toSeconds(ActivityChatDetails.this.totalMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ActivityChatDetails.this.totalMs));
            System.out.println(seconds + " hms " + timeInString);
            ActivityChatDetails.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(ActivityChatDetails.this.recordingTimeText != null) {
                            ActivityChatDetails.this.recordingTimeText.setText(timeInString);
                        }
                    } catch (Exception ignored) {
                    }

                }
            });
        }
    }

    /**
     * Uploads a room avatar as a multipart POST in the background and shows the server's reply.
     * The file is copied in the constructor, which runs on the thread that creates the task.
     */
    public class UploadRoomAvatarTask extends AsyncTask {
        private String filePath;
        private String roomJid;
        private String connectionHeader;
        private MelodyService service;

        public UploadRoomAvatarTask(String filePath, String toJid, String password) {
            this.filePath = ChatSource.copyFile(filePath, null);
            this.roomJid = toJid;
            this.connectionHeader = password;
            this.service = MelodyService.getInstance();
        }

        /**
         * Returns null when the copy failed, the file is missing, the status is not 200 or any
         * exception occurs; otherwise returns the response body.
         */
        protected String uploadAvatar(String... params) {
            String response = null;
            if(this.filePath == null) {
                return null;
            } else {
                File file = new File(this.filePath);
                if(file.exists()) {
                    String twoHyphens = "--";
                    // A time-based boundary marks the start and end of the single file part.
                    String boundary = "===" + System.currentTimeMillis() + "===";
                    String lineEnd = "\r\n";
                    HttpURLConnection conn = null;

                    try {
                        // The part's file name is the sanitized room jid plus ".jpg".
                        String contentDisposition = "Content-Disposition: form-data; name=\"file\"; filename=\"" + ChatSource.sanitizeName(this.roomJid) + ".jpg\"";
                        conn = (HttpURLConnection) new URL("https://messenger.example/upload/avaterUploadRoom.php").openConnection();
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        conn.setRequestMethod("POST");
                        // Carries the entered password in the "Connection" header.
                        conn.setRequestProperty("Connection", this.connectionHeader);
                        conn.setRequestProperty("Content-Type", "application/octet-stream");
                        // setRequestProperty replaces the earlier value, so the multipart type
                        // with its boundary is what is sent.
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        // Writes "--boundary", the disposition and content-type headers, a blank
                        // line, the file bytes, then "--boundary--" to close the body.
                        dos.writeBytes(twoHyphens);
                        dos.writeBytes(boundary);
                        dos.writeBytes(lineEnd);
                        dos.writeBytes(contentDisposition);
                        dos.writeBytes(lineEnd);
                        dos.writeBytes("Content-Type: application/octet-stream");
                        dos.writeBytes(lineEnd);
                        dos.writeBytes(lineEnd);
                        byte[] bytes = FileHelper.readFileBytes(this.filePath);
                        dos.write(bytes, 0, bytes.length);
                        dos.writeBytes(lineEnd);
                        dos.writeBytes(twoHyphens);
                        dos.writeBytes(boundary);
                        dos.writeBytes(twoHyphens);
                        dos.flush();
                        dos.close();
                        // Only HTTP 200 reads the body; other codes leave response null.
                        int status = conn.getResponseCode();
                        if(status == HttpURLConnection.HTTP_OK) {
                            InputStream is = conn.getInputStream();
                            ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                            byte[] data = new byte[1024];

                            int read;
                            while((read = is.read(data)) != -1) {
                                responseBuffer.write(data, 0, read);
                            }

                            data = responseBuffer.toByteArray();
                            responseBuffer.close();
                            is.close();
                            // Decodes the reply with the platform default charset.
                            response = new String(data);
                        }
                    } catch (Exception e) {
                        response = null;
                    } finally {
                        if(conn != null) {
                            conn.disconnect();
                        }

                    }

                    return response;
                } else {
                    return null;
                }
            }
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * A non-empty reply without "error" gets the success notice. An error text, a null or
         * empty reply, or a failure while showing success all go to the other notice, with the
         * reply itself as its text.
         */
        protected void showResult(String result) {
            if(result != null && !result.isEmpty()) {
                try {
                    if(!result.contains("error")) {
                        com.e.a_2 toast = new com.e.a_2(ActivityChatDetails.this);
                        toast.a(ActivityChatDetails.this.getString(R.string.Theroomimagehasbeenupdated));
                        toast.a(18.0F);
                        toast.a(-1);
                        toast.a(R.drawable.ic_success, "left");
                        toast.b(-1);
                        toast.c(R.drawable.success_message_background);
                        toast.d(1);
                        toast.a(81, 0, 0);
                        toast.b("cambriai.ttf");
                        toast.a();
                    } else {
                        com.e.b.a(ActivityChatDetails.this, result);
                    }
                } catch (Exception e) {
                    com.e.b.a(ActivityChatDetails.this, result);
                }
            } else {
                com.e.b.a(ActivityChatDetails.this, result);
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute is called with a String[], so the cast holds; the parameters are not used by
            // the upload.
            return this.uploadAvatar((String[])objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            // Runs on the UI thread, where the result notice can be shown.
            this.showResult((String)object);
        }
    }

    /**
     * Message-list mode: single for normal chat, multi while selecting messages.
     */
    public enum ChatMode {
        single,
        multi
    }
}
