/*
 * Shows a contact's profile. onCreate reads the "jid" intent extra and sends "tmez" and "creadty"
 * chat messages that name the contact. It then starts AsyncTasks that load the vCard, client
 * version, presence and, for room occupants, affiliation details, and write the results into
 * views. The avatar comes from a per-JID file under StoragePaths.imageCacheDir and is rewritten
 * when a vCard avatar arrives. While the screen is resumed it listens on AppState.eventDispatcher:
 * event 57 shows the registration date, and event 77 shows the distinction title with a sparkle
 * sprite animation. The add-friend button adds pendingJid to the roster and to AppState.members.
 */
package org.alvenex.android.MemberAdapter.profail;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.drawer.SpriteSheetDrawer;
import com.daasuu.library.util.Util;
import com.daasuu.library.util.WindowSize;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.ybq.android.spinkit.style.Circle;
import com.github.ybq.android.spinkit.style.FadingCircle;
import com.github.ybq.android.spinkit.style.Pulse;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.alvenex.R;
import org.alvenex.android.StatusIconLoader;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mymenu.CircleTransform;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.EventListener;
import org.alvenex.android.talk.MeloDyTalkApp;
import org.alvenex.android.vrvbnm.CustomTextView;
import org.alvenex.android.vrvbnm.img;
import org.alvenex.imageslider.FullScreenViewActivity;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.MUCUser;
import other.melody.xmpp.packet.VCard;
import other.melody.xmpp.packet.Version;

@SuppressWarnings("unused")
public class PageProfailShow extends AppCompatActivity implements EventListener {
	/**
	 * Public static so the ContactInfoTask can fill it from any instance; it is made visible and
	 * filled only when the occupant's real JID is not on a conference server.
	 */
	public static EditText resourceField;
	public static EditText emailField;
	private ImageView presenceIconView;
	private ImageView badgeView;
	private TextView nameView;
	private TextView addressView;
	private TextView birthdayView;
	private TextView organizationView;
	private TextView presenceLabelView;
	private TextView statusView;
	/**
	 * Shows loadingDrawable as its top drawable from onCreate until VCardLoadTask's delayed
	 * runnable clears it, or until StatusLoadTask finds the contact offline.
	 */
	public static TextView friendCountView;
	private TextView registerDateView;
	private img photoView;
	/**
	 * Started in StatusLoadTask.onPreExecute; the only stop call is in
	 * StatusLoadTask.onPostExecute, for an offline contact.
	 */
	public static Pulse loadingDrawable;
	/**
	 * Disabled in onCreate and again after every outcome of its own click handler; the conference
	 * branch of onCreate only changes its visibility.
	 */
	public static Button addFriendButton;
	/**
	 * The four field spinners stay null until VCardLoadTask.onPreExecute creates them, and its
	 * onPostExecute stops them.
	 */
	private FadingCircle nameSpinner;
	private FadingCircle addressSpinner;
	/**
	 * Created in FetchVersionTask.onPreExecute and stopped in its onPostExecute.
	 */
	private FadingCircle versionSpinner;
	private FadingCircle birthdaySpinner;
	private FadingCircle organizationSpinner;
	private ProgressBar progressBar;
	private SuperActivityToast snackbarBuilder;
	private MaterialRippleLayout rippleLayout;
	private  RelativeLayout usernameLayout;
	private MelodyService service;
	public static CustomTextView titleText;
	private SharedPreferences preferences;
	private String contactJid;
	/**
	 * Replaced with a new VCard by each VCardLoadTask.doInBackground and read 1200 ms after that
	 * task's onPostExecute.
	 */
	private VCard vCard;
	/**
	 * Copied from vCard in VCardLoadTask's delayed runnable before the file write is posted to the
	 * service, so the write uses the bytes from that moment.
	 */
	private byte[] avatarBytes = null;
	/**
	 * Written both by the conference branch of onCreate and by the add-friend click runnable,
	 * which reuses this field for its roster check.
	 */
	private RosterEntry rosterEntry = null;
	/**
	 * Static, so the last created instance's texture view is the one playSparkleAnimation draws
	 * into.
	 */
	private static FPSTextureView animationView;
    private Container auxParticles = new Container();
    /**
     * Package-private so OverlayParticleCallback can remove a finished particle from it through
     * its owner.
     */
    Container overlayParticles = new Container();
	/**
	 * Added as a child of animationView on each playSparkleAnimation run and emptied by that run's
	 * 4000 ms timer thread.
	 */
	private Container sparkleParticles = new Container();
    /**
     * Public static. The add-friend click does nothing while it is null; when set, it is used as
     * both the roster JID and the contact name.
     */
    public static String pendingJid = null;

	/**
	 * Maps a presence to a localized label. A null presence, or any type other than available and
	 * error (for example unavailable), gives the ofline string. Available with mode dnd gives
	 * do_not_disturb. Available with no mode, or a mode not listed, gives online. StatusLoadTask
	 * checks whether the returned label contains the ofline string to decide if the friend-count
	 * spinner should stop.
	 */
	private String describePresence(Presence presence) {
        String label;
        if (presence != null) {
            Presence.Type presenceType = presence.getType();
            if (presenceType == Presence.Type.available) {
                Presence.Mode presenceMode = presence.getMode();
                if (presenceMode != null) {
                    if (presenceMode == Presence.Mode.away) {
                        label = getString(R.string.away);
                    } else if (presenceMode == Presence.Mode.xa) {
                        label = getString(R.string.not_available);
                    } else if (presenceMode == Presence.Mode.dnd) {
                        label = getString(R.string.do_not_disturb);
                    } else if (presenceMode == Presence.Mode.chat) {
                        label = getString(R.string.Available);
                    } else {
                        label = getString(R.string.online);
                    }
                } else {
                    label = getString(R.string.online);
                }
            } else if (presenceType == Presence.Type.error) {
                label = getString(R.string.Noinformationavailable);
            } else {
                label = getString(R.string.ofline);
            }
        } else {
            label = getString(R.string.ofline);
        }
        return label;
    }

	/**
	 * Joins the client name and version with a newline and adds the OS as a third line when
	 * present. For example, name "Client", version "2.1" and a null OS give "Client\n2.1". The
	 * version argument must not be null.
	 */
	private String describeVersion(Version version) {
		String osName = version.getOs();

		String nameAndVersion =  version.getName() + "\n" + version.getVersion();

		return osName != null ? (nameAndVersion + "\n" + osName) : nameAndVersion;
	}

	/**
	 * Handles dispatcher events for this listener. Type 57 posts PacketHandler.registerDate into
	 * registerDateView on the UI thread. Type 77 runs playSparkleAnimation on API 16 and above.
	 * Every other type is ignored.
	 */
	@Override
	public void onEvent(int eventType, String tag, Bundle data, ChatMessage chatMessage) {
        Log.e("fffg",eventType +tag);
		switch (eventType){
			case 57:
				runOnUiThread(new Runnable() { public void run() { registerDateView.setText(org.alvenex.android.listeners.PacketHandler.registerDate); } });
				break;
			case 77:
			{	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){ playSparkleAnimation();}
			}
				break;
			default:
				break;


		}
	}
    /**
     * Sends a chat message to the "messenger.example" address with body "tmez" and, as subject,
     * the part of contactJid before the first '@'. For "user@host/res" the subject is "user". The
     * message is sent only when a connection exists and reports a logged-in user; otherwise it is
     * dropped without notice.
     */
    private void sendTmezToName(){
        // Without an '@', split returns the whole string as parts[0], so the subject becomes the
        // full JID.
        String[] parts = contactJid.split("\\@");
        XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
        Message request=new Message("messenger.example", Message.Type.chat);
        if (connection!=null){
            request.setBody("tmez");
            request.setSubject(parts[0]);
            if (connection != null&&connection.getUser()!=null){
                connection.sendPacket(request);
            }
        }
    }
    private void sendTmezToResource(){
        XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
        Message request=new Message("messenger.example", Message.Type.chat);
        if (connection!=null){
            request.setBody("tmez");
            request.setSubject(StringUtils.parseResource(contactJid));
            if (connection != null&&connection.getUser()!=null){
                connection.sendPacket(request);
            }
        }
    }
    /**
     * Sends body "creadty" with the local part of contactJid as the subject, under the same
     * connection and user checks as sendTmezToName.
     */
    private void sendCreadtyToName(){
        String[] parts = contactJid.split("\\@");
        XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
        Message request=new Message("messenger.example", Message.Type.chat);
        if (connection!=null){
            request.setBody("creadty");
            request.setSubject(parts[0]);
            if (connection != null&&connection.getUser()!=null){
                connection.sendPacket(request);
            }
        }
    }
    /**
     * Sends body "creadty" with the resource of contactJid (the room nickname) as the subject,
     * under the same connection and user checks.
     */
    private void sendCreadtyToResource(){
        XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
        Message request=new Message("messenger.example", Message.Type.chat);
        if (connection!=null){
            request.setBody("creadty");
            request.setSubject(StringUtils.parseResource(contactJid));
            if (connection != null&&connection.getUser()!=null){
                connection.sendPacket(request);
            }
        }
    }
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_profile);
        service = MelodyService.getInstance();

        usernameLayout  =
                findViewById(R.id.lyt_usernamed);
        animationView = findViewById(R.id.animation_texture_view);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered with priority 1500 here and again in onResume; onPause removes it.
        AppState.eventDispatcher.addListener(this, 1500);
        progressBar = findViewById(R.id.progresso);
        Circle ringDrawable = new Circle();
        // The Circle spinner replaces the progress bar's indeterminate drawable. It stays visible
        // from VCardLoadTask.onPreExecute until that task's delayed runnable hides the bar.
        progressBar.setIndeterminateDrawable(ringDrawable);
		ringDrawable.setColor(getResources().getColor(R.color.colorPrimary));
        contactJid = getIntent().getStringExtra("jid");
		photoView = findViewById(R.id.myphoto);

		friendCountView = findViewById(R.id.frindnumber);

		rippleLayout= findViewById(R.id.ssddf);

		resourceField = findViewById(R.id.profile1_resurse_tv);
		emailField = findViewById(R.id.profile1_email_tv);
		titleText = findViewById(R.id.altmez);
		presenceIconView = findViewById(R.id.statusivonx);
		badgeView = findViewById(R.id.merc);
		addFriendButton = findViewById(R.id.addfrind);
		// Starts disabled so the button cannot be used before the roster state is known.
		addFriendButton.setEnabled(false);
		loadingDrawable = new Pulse();
		// setCompoundDrawables draws nothing for a drawable without bounds, so the 50x100 bounds
		// must be set before the drawable is attached.
		loadingDrawable.setBounds(0, 0, 50, 100);
		loadingDrawable.setColor(getResources().getColor(R.color.white));
		friendCountView.setCompoundDrawables(null, loadingDrawable, null, null);

        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.in_top2);

        usernameLayout.startAnimation(myAnim);

                // Remote loading happens only while connected and when the JID is longer than one
                // character. Otherwise no task runs, the views that the tasks look up stay null,
                // and only the cached or placeholder avatar is shown.
                if (service.isConnected() && contactJid.length() > 1) {
                    // A JID without the conference host is treated as a direct contact. It gets
                    // the vCard, version and status tasks, and its button is labeled as already a
                    // friend.
                    if (!contactJid.contains("@conference.messenger.example")) {
                        sendTmezToName();
                        sendCreadtyToName();
                        addFriendButton.setText(getString(R.string.frind));
						addFriendButton.setEnabled(false);
                        try {
                            // Each task is wrapped separately, so an exception while starting one
                            // does not stop the others from starting.
                            new VCardLoadTask().execute();

                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // FetchVersionTask sends a version query over the contact's known
                            // presences.
                            new FetchVersionTask().execute();

                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            new StatusLoadTask().execute();

                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //при открытии профайла с конф

                    } else

                    {
                        sendTmezToResource();
                        sendCreadtyToResource();
                        try {
                            rosterEntry = service.getRoster(MelodyService.currentAccount).getEntry(StringUtils.parseResource(contactJid) + "@messenger.example");
                            if (rosterEntry == null) {
                                addFriendButton.setVisibility(View.VISIBLE);
                            } else {
                                addFriendButton.setText(getString(R.string.frind));
								addFriendButton.setEnabled(false);
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                            // Occupants get VCardLoadTask and ContactInfoTask, which reads their
                            // room affiliation and role. FetchVersionTask and StatusLoadTask are
                            // not started on this branch.
                            if (contactJid.contains("@conference.messenger.example") && StringUtils.parseResource(contactJid) != "") {
                                try {
                                    new VCardLoadTask().execute();

                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    new ContactInfoTask().execute(null, null, null);

                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                    }
                }

			final String avatarFilePath = StoragePaths.imageCacheDir+"/"+contactJid.replace("/","%");
			File file = new File(avatarFilePath);
			try {
				// An existing cached file is shown; otherwise the avatar_contact placeholder is
				// shown. Both are resized to 100x100 and cropped to a circle. Nothing is loaded
				// once the activity is finishing.
				if (file.exists()) {
	                if (!this.isFinishing()) {
	                    Picasso.with(this).load(file).resize(100, 100).transform(new CircleTransform()).into(photoView);
	                }

				} else  {

					 if (!this.isFinishing()) {
						 Picasso.with(this).load(R.drawable.avatar_contact).resize(100, 100).transform(new CircleTransform()).into(photoView);
					 }

				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

            // Opens the full-screen viewer with the cache path and the escaped JID, whether or not
            // the file exists.
            photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(PageProfailShow.this, FullScreenViewActivity.class);
					i.putExtra("position", "null");
					i.putExtra("image", avatarFilePath);
					i.putExtra("jidrr", contactJid.replace("/","%"));
					
                    
					startActivity(i);
				}
			});

        addFriendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Needs a non-empty contactJid, a live connection and a pendingJid that has been
                // set; otherwise the click does nothing. The roster and member checks run inside
                // service.post.
                if (contactJid.length() > 0 && service.isConnected() && pendingJid != null) {
					final String contactName = pendingJid;
					final String targetJid = pendingJid;
					service.post(new Runnable(){
						public void run(){
							// Only a JID that is in neither the roster nor AppState.members is
							// added. Either match shows the red "previously added" toast instead.
							rosterEntry = service.getRoster(MelodyService.currentAccount).getEntry(targetJid);
							if (rosterEntry == null){

                                if (AppState.members.getMember(targetJid) == null) {
                                    // The roster add is followed by a local placeholder Member
                                    // with subscription "none", the JID as nickname and the
                                    // Newaddition status text, so the contact appears before the
                                    // server responds.
                                    service.addContact(MelodyService.currentAccount, targetJid, contactName, "");
                                    Member m = new Member();
                                    m.jid = targetJid;
                                    m.subscription = "none";
                                    m.nickname = targetJid;
                                    m.presenceStatus = 6;
                                    m.statusText = getString(R.string.Newaddition);
                                    AppState.members.addMember(m);
                                    Bundle eventParams = new Bundle();
                                    eventParams.putString("jid", targetJid);

                                    // Event type 2, tagged CONTACT_UPDATED and carrying the "jid"
                                    // extra, tells other listeners that this member was added.
                                    AppState.eventDispatcher.dispatch(2, "CONTACT_UPDATED", eventParams, null);

                                    snackbarBuilder = SuperActivityToast.create(PageProfailShow.this, new Style(), 1);
                                    snackbarBuilder.setText(getString(R.string.requestsent)).setDuration(2000).setColor(Color.DKGRAY).setFrame(1).setAnimations(2).show();
                                    addFriendButton.setEnabled(false);

                                }else{

                                    snackbarBuilder = SuperActivityToast.create(PageProfailShow.this, new Style(), 1);
                                    snackbarBuilder.setText(MeloDyTalkApp.getAppString(R.string.Thepersonyouhavepreviouslyadded)).setDuration(2000).setColor(Color.RED).setFrame(1).setAnimations(2).show();
									addFriendButton.setEnabled(false);

                                }

							}else{
								
                                snackbarBuilder = SuperActivityToast.create(PageProfailShow.this, new Style(), 1);
                                snackbarBuilder.setText(MeloDyTalkApp.getAppString(R.string.Thepersonyouhavepreviouslyadded)).setDuration(2000).setColor(Color.RED).setFrame(1).setAnimations(2).show();
								addFriendButton.setEnabled(false);
							}
						}
					});
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registers again because onPause removed this listener.
		AppState.eventDispatcher.addListener(this, 1500);
	}
	@Override
	public void onPause() {
		super.onPause();
		// No events are delivered while the screen is paused, so event 77 cannot run the animation
		// in the background.
		AppState.eventDispatcher.removeListener(this);
		// Clearing distinctionTitle on pause drops any value that arrives while this screen is not
		// listening.
		org.alvenex.android.listeners.PacketHandler.distinctionTitle = "";

	}
	@Override
	protected void onStop() {
		super.onStop();

	}


	/**
	 * Loads the contact's vCard off the UI thread. It then fills the name, address, birthday and
	 * organization fields and refreshes the cached avatar file. Its onPreExecute looks up the
	 * views that all three tasks write.
	 */
	private class VCardLoadTask extends AsyncTask<Integer, Void, Integer> {

		private RosterEntry entry = null;

		@Override
		protected Integer doInBackground(Integer... args) {
			// A new VCard is created on every run. If load throws, the exception is swallowed and
			// the empty VCard is kept, so onPostExecute falls back to the placeholder avatar and
			// the name taken from the JID.
			vCard = new VCard();

			try {

				vCard.load(service.getConnection(MelodyService.currentAccount), contactJid);
				
			} catch (Exception e) {
			}

			return 1;
		}

	   @SuppressWarnings("deprecation")
	@Override
	    protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so this Handler posts back to it. The 1200 ms
			// delay keeps the spinners visible before the results replace them.
			new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {


                    progressBar.setVisibility(View.GONE);
                    nameSpinner.stop();
                    addressSpinner.stop();
                    birthdaySpinner.stop();
                    organizationSpinner.stop();

                    nameView.setCompoundDrawables(null, null, null, null);
                    addressView.setCompoundDrawables(null, null, null, null);
                    birthdayView.setCompoundDrawables(null, null, null, null);
                    organizationView.setCompoundDrawables(null, null, null, null);
                    // Also removes the pulse that onCreate put on friendCountView, whatever
                    // StatusLoadTask decided.
                    friendCountView.setCompoundDrawables(null,null,null,null);

                    avatarBytes = vCard.getAvatar();
                    try {

                        // The file write, avatar reload and field updates run through
                        // service.post. The surrounding catch only covers a NullPointerException
                        // thrown while posting, not one thrown inside the runnable.
                        service.post(new Runnable() {
                            @Override
                            public void run() {
                                // Deletes any old file, makes the cache directory if needed, then
                                // writes and closes the new bytes. If the stream cannot be opened,
                                // nothing is written and no file exists afterwards.
                                if (avatarBytes != null) {
                                    String fileName = contactJid.replaceAll("/", "%");
                                    File dir = new File(StoragePaths.imageCacheDir);
                                    File file = new File(StoragePaths.imageCacheDir + "/" + fileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }

                                    FileOutputStream outputStream = null;
                                    try {
                                        outputStream = new FileOutputStream(StoragePaths.imageCacheDir + "/" + fileName);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        try {
                                            if (outputStream != null) {
                                                try {
                                                    outputStream.write(avatarBytes);
                                                } finally {
                                                    outputStream.close();
                                                }
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } finally {
                                        // Picasso may still hold the old image for this file in
                                        // memory. Invalidating it first makes the following load
                                        // read the new bytes.
                                        Picasso.with(PageProfailShow.this).invalidate(file);
                                        if (file.exists()) {
                                            try {
												if (!PageProfailShow.this.isFinishing()) {
													Picasso.with(PageProfailShow.this).load(file).resize(100, 100).transform(new CircleTransform()).into(photoView);
												}

                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
										}
                                    }
                                } else {
                                    // With no avatar in the vCard the cached file is deleted, so
                                    // the next onCreate also shows the placeholder rather than a
                                    // stale picture.
                                    String fileName = contactJid.replaceAll("/", "%");

                                    File file = new File(StoragePaths.imageCacheDir + "/" + fileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    try {
                                        if (!PageProfailShow.this.isFinishing()) {
                                        	   Picasso.with(PageProfailShow.this).load(R.drawable.avatar_contact).resize(100, 100).transform(new CircleTransform()).into(photoView);
										}


                                    } catch(IllegalArgumentException e){
                                        e.printStackTrace();
                                    }
                                }
                                if(vCard.getNickName() != null){
                                    nameView.setText(vCard.getNickName());
                                }else{
                                    if(StringUtils.parseServer(contactJid).contains("conference")){
                                        nameView.setText(StringUtils.parseResource(contactJid));

                                    }
                                    else{
                                        nameView.setText(StringUtils.parseName(contactJid));
                                    }
                                }
                                // Address, birthday and organization are set only when present;
                                // otherwise the text already in the layout stays.
                                if(vCard.getAddressHomex() != null){
                                    addressView.setText(vCard.getAddressHomex());
                                }

                                if(vCard.getField("BDAY")!= null){
                                    birthdayView.setText(vCard.getField("BDAY"));
                                }

                                if(vCard.getOrganization()!= null){
                                    organizationView.setText(vCard.getOrganization());
                                }
                            }
                        });

                                    } catch (NullPointerException e) {
                                        Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }


                }
            }, 1200);
        }

	   @SuppressWarnings("deprecation")
	@Override

	    protected void onPreExecute() {

		 // Every view used by all three tasks is looked up here, not in onCreate. StatusLoadTask
		 // and ContactInfoTask also write statusView and presenceLabelView, which are assigned only
		 // here. execute() runs onPreExecute at once on the calling thread, so VCardLoadTask must
		 // be started before those tasks, as both onCreate branches do.
		 nameView = findViewById(R.id.myname);
         addressView = findViewById(R.id.addres);
         birthdayView = findViewById(R.id.mylad);
         registerDateView = findViewById(R.id.profile1_register_date_tv);
         organizationView = findViewById(R.id.frommy);
		 statusView = findViewById(R.id.status_title);
		 presenceLabelView = findViewById(R.id.status_icon);

		 // Each field gets its own FadingCircle as a bottom compound drawable. The bounds must be
		 // set because setCompoundDrawables uses them as given.
		 nameSpinner = new FadingCircle();
		 nameSpinner.setBounds(0, 0, 50, 100);
		 nameSpinner.setColor(getResources().getColor(R.color.white));

		 addressSpinner = new FadingCircle();
		 addressSpinner.setBounds(0, 0, 50, 100);
		 addressSpinner.setColor(getResources().getColor(R.color.white));

		 birthdaySpinner = new FadingCircle();
		 birthdaySpinner.setBounds(0, 0, 50, 100);
		 birthdaySpinner.setColor(getResources().getColor(R.color.white));

		 organizationSpinner = new FadingCircle();
		 organizationSpinner.setBounds(0, 0, 50, 100);
		 organizationSpinner.setColor(getResources().getColor(R.color.white));

		 nameView.setCompoundDrawables(null, null, null, nameSpinner);
		 addressView.setCompoundDrawables(null, null, null, addressSpinner);
		 birthdayView.setCompoundDrawables(null, null, null, birthdaySpinner);
		 organizationView.setCompoundDrawables(null, null, null, organizationSpinner);

		 nameSpinner.start();
		 addressSpinner.start();
		 birthdaySpinner.start();
		 organizationSpinner.start();

		 progressBar.setVisibility(View.VISIBLE);

		 
	    }
	}
	/**
	 * Loads the contact's status text, presence icon and label, and shows them. It can also send a
	 * probe message, and it collects the online resources and the roster entry type.
	 */
	private class StatusLoadTask extends AsyncTask<String, Void, Void> {

	    private String statusText;
	    private String onlineResources;
	    private Presence presence;
	    private StatusIconLoader statusIconLoader;
		private RosterEntry entry = null;
		private String entryType = null;
		@Override
	    protected Void doInBackground(String... arg0) {
			String capsNode = service.getCapsNode(MelodyService.currentAccount, contactJid);
			if (capsNode != null) {
				// Only a client advertising this caps node receives the normal message carrying
				// property "test" = 5. It is sent on a separate thread and only when the
				// connection has a user.
				if (capsNode.toLowerCase().contains("http://messenger.example/caps")) {

					final Message roomMessage = new Message(contactJid,
							Message.Type.normal);

					// The packet ID is the current time in milliseconds as text.
					String id = System.currentTimeMillis() + "";
					roomMessage.setProperty("test", 5);

					roomMessage.setPacketID(id);

					new Thread() {
						public void run() {
							XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
							if(connection!=null&&connection.getUser()!=null) {
								connection.sendPacket(roomMessage);
							}

						}
					}.start();


				}
			}                      

			statusText = service.getStatusMessage(MelodyService.currentAccount, contactJid);

	        if (statusText == null){
	            // A single space keeps the status view blank but non-empty when the service has no
	            // status message.
	            statusText = " ";
	        }
	        
	        statusIconLoader = service.getStatusIconLoader();
	        
	        presence = service.getPresence(MelodyService.currentAccount, contactJid);
	        Iterator<Presence> presences = service.getRoster(MelodyService.currentAccount).getPresences(contactJid);
	        
	        onlineResources = "";
	        
	        // Collects the resource of each available presence, one per line. Resources "phone"
	        // and "pc" give "phone\npc\n"; no presences give "".
	        if(presences != null){
	            while(presences.hasNext()){

	                Presence localPresence = presences.next();
	                
	                if(localPresence.isAvailable()){
	                    onlineResources += StringUtils.parseResource(localPresence.getFrom()) + "\n";
	                   
	                }
	            }
	        }
            try {
                entry = service.getRoster(MelodyService.currentAccount).getEntry(contactJid);
            } catch(RuntimeException e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
		// Holds the roster entry's type name, or the Youarenotadded string when the lookup failed
		// or found no entry.
		entryType = entry != null ? entry
					.getType().name()
					: getString(R.string.Youarenotadded);
            return null;
	    }

	 
	    /**
	     * Overrides AsyncTask.onPostExecute even without the annotation, since the signature
	     * matches. The view updates go through service.post.
	     */
	    protected void onPostExecute(Void result) {
           try {
               service.post(new Runnable() {
                   @Override
                   public void run() {
                       statusView.setText(statusText);
                       presenceIconView.setImageBitmap(statusIconLoader.getStatusIcon(presence));
                       presenceLabelView.setText(describePresence(presence));
                       // An offline label stops the friend-count pulse and removes it from the
                       // view.
                       if (describePresence(presence).contains(getString(R.string.ofline))) {
						   loadingDrawable.stop();
						   friendCountView.setCompoundDrawables(null, null, null, null);

                       }

                   }
               });

                       } catch (NullPointerException e) {
                           Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                           e.printStackTrace();
                       }

	    }
		@Override
		protected void onPreExecute() {
			// Runs on the calling thread when execute() is called, so the pulse starts before the
			// background work.
			loadingDrawable.start();

		}
	}
	
	/**
	 * For a room occupant, reads presence, status and the MUC user extension. From the extension
	 * it derives affiliation and role labels and the occupant's real JID, then shows resource and
	 * address fields for a real JID outside conference servers.
	 */
	private class ContactInfoTask extends AsyncTask<String, Void, Void> {

	    private String statusText;
	    private Presence presence;
	    private StatusIconLoader statusIconLoader;
	    private String realJid;
		private RosterEntry entry = null;
		private String bareJid = "";
		private String groupInfo = "";
		@SuppressWarnings("deprecation")
		@Override
	    protected Void doInBackground(String... arg0) {
	    	statusIconLoader = service.getStatusIconLoader();
	    	
            String capsNode = service.getCapsNode(MelodyService.currentAccount, contactJid);
            if (capsNode != null) {
                if (capsNode.toLowerCase().contains("http://messenger.example/caps")) {

                    final Message roomMessage = new Message(contactJid,
                            Message.Type.normal);
                    // Same caps-gated probe as in StatusLoadTask: a normal message with property
                    // "test" = 5 and a time-based packet ID.
                    String id = System.currentTimeMillis() + "";
                    roomMessage.setType(Message.Type.normal);
                    roomMessage.setProperty("test", 5);
                    roomMessage.setPacketID(id);

                    new Thread() {
                        public void run() {
                        	XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
                            if (connection!=null&&connection.getUser()!=null) {
                                connection.sendPacket(roomMessage);
                            }

                        }

                    }.start();

                }
            }
	    	service.getRoster(MelodyService.currentAccount).getPresences(contactJid);
	    
            try {
                entry = service.getRoster(MelodyService.currentAccount).getEntry(contactJid);
            } catch(NullPointerException e){
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }


	        bareJid = StringUtils.parseName(contactJid) + "@" + StringUtils.parseServer(contactJid);
	       
	        presence = service.getPresence(MelodyService.currentAccount, contactJid);
	        statusText =  service.getStatusMessage(MelodyService.currentAccount, contactJid);
	        
	        Presence userPresence = service.getPresence(MelodyService.currentAccount, contactJid);

	        // The muc#user extension on the occupant's presence carries the affiliation, role and,
	        // when the room exposes it, the real JID.
	        MUCUser userExt = (MUCUser) userPresence.getExtension("x", "http://jabber.org/protocol/muc#user");

	        if (userExt != null) {

	        	MUCUser.Item item = userExt.getItem();

	        	String affiliation = item.getAffiliation();
	        	String role = item.getRole();
	        	String affiliationText = "";
	        	String roleText = "";

	        	// Affiliation and role map to localized labels, and an unknown value leaves the
	        	// label empty. For example, "owner" with "moderator" gives groupInfo " " + owner +
	        	// "/" + moderator, with the leading space. Affiliation "none" uses the participant
	        	// label.
	        	if (affiliation.equals("owner")) {affiliationText = getString(R.string.owner);}
				if (affiliation.equals("admin")) {affiliationText = getString(R.string.admin);}
				if (affiliation.equals("member")) {affiliationText = getString(R.string.member);}
				if (affiliation.equals("none")) {affiliationText = getString(R.string.participant);}

	        	if (role.equals("participant")) {roleText = getString(R.string.participant);}
				if (role.equals("moderator")) {roleText = getString(R.string.moderator);}
				if (role.equals("visitor")) {roleText = getString(R.string.visitor);}

	        	if (affiliation != null && role != null) {
	        		
	        		groupInfo = " " + affiliationText + "/" + roleText;
	        	}
	        	
	        	String jid = item.getJid();

	        	// Uses the item JID when it is longer than three characters, otherwise contactJid.
	        	// realJid stays null when the presence has no muc#user extension.
	        	realJid = (jid != null ? jid.length() > 3 ? jid : contactJid : contactJid);
	        }
	        
	        
	        
	        
            return null;
	    }
	
	    protected void onPostExecute(Void result) {
           try {
               PageProfailShow.this.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              // For an item JID "user@host/res" this shows "res" and "user@host".
                              // When the fallback contactJid (a conference JID) is used, both
                              // fields stay hidden.
                              if(!StringUtils.parseServer(realJid).contains("conference")){
                                  resourceField.setVisibility(View.VISIBLE);
                                  emailField.setVisibility(View.VISIBLE);
                                  resourceField.setText(StringUtils.parseResource(realJid));
                                  emailField.setText(StringUtils.parseBareAddress(realJid));
                              }

                              statusView.setText(statusText);

                              presenceIconView.setImageBitmap(statusIconLoader.getStatusIcon(presence));
                              presenceLabelView.setText(describePresence(presence));
                          }
                      });

                           } catch (NullPointerException e) {
                              Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                               e.printStackTrace();
                           }

	    }
	
		@Override
		protected void onPreExecute() {

		}
	}
	
	
	
	/**
	 * Sends a version IQ GET to the full JID of the contact's presences and waits up to 5000 ms
	 * for the reply, matched by packet ID through a PacketCollector.
	 */
	private class FetchVersionTask extends AsyncTask<Void, Void, IQ> {

		@Override
		protected IQ doInBackground(Void... args) {
			Version version;
			Iterator<Presence> presences = service.getRoster(MelodyService.currentAccount).getPresences(contactJid);
			// The return inside the loop ends it after the first presence, so only that resource
			// is asked. A timeout returns null, and so does a contact with no presences.
			while (presences.hasNext()) {
				String resource = null;
				Presence resourcePresence = presences.next();
				resource = resourcePresence.getFrom();
				version = new Version();
				// A time-based ID; the PacketIDFilter below matches the reply by this same value.
				version.setPacketID(System.currentTimeMillis() + "");
				version.setType(IQ.Type.GET);
				version.setTo(resource);

				// The collector is created before sending, so a fast reply is not missed.
				PacketCollector collector = service.getConnection(MelodyService.currentAccount).createPacketCollector(new PacketIDFilter(version.getPacketID()));

				service.getConnection(MelodyService.currentAccount).sendPacket(version);


				try {
					return (IQ) collector.nextResult(5000);
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(IQ result) {
			// Stops the spinner first, whatever the result. Only a RESULT reply is cast to
			// Version.
			versionSpinner.stop();
            try {
                if (result != null && result.getType() == IQ.Type.RESULT) {
                    Version versionResult = (Version) result;
                    describeVersion(versionResult);
                } else {
                    getString(R.string.unknown);
                }

            }catch (NullPointerException e) {
                Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

		}
		
		@Override
		protected void onPreExecute() {
			// Created here rather than in onCreate, so it exists from the moment execute() is
			// called.
			versionSpinner = new FadingCircle();
			versionSpinner.setBounds(0, 0, 100, 100);
			versionSpinner.setColor(getResources().getColor(R.color.colorPrimary));
			versionSpinner.start();
		}
	}

	/**
	 * Shows the title text held in PacketHandler.distinctionTitle, ignoring values of two characters or
	 * fewer. Known marker substrings map to localized labels, and anything else is shown as
	 * received. A result containing "Marchint" also reveals the badge.
	 */
	public void playSparkleAnimation() {
        // Titles of two characters or fewer are ignored. The work is posted to the service.
        if (titleText != null && org.alvenex.android.listeners.PacketHandler.distinctionTitle.length()>2) {
            service.post(new Runnable() {
                @Override
                public void run() {
                    final String titleLabel;
                    if (org.alvenex.android.listeners.PacketHandler.distinctionTitle.contains("فضي")) {
                        titleLabel = getString(R.string.Silver_haracterization);
                    } else if (org.alvenex.android.listeners.PacketHandler.distinctionTitle.contains("ملكي")) {
                        titleLabel = getString(R.string.Royal_distinction);
                    } else if (org.alvenex.android.listeners.PacketHandler.distinctionTitle.contains("كرستالي")) {
                        titleLabel = getString(R.string.Distinguished_hristaly);
                    } else if (org.alvenex.android.listeners.PacketHandler.distinctionTitle.contains("ذهبي")) {
                        titleLabel = getString(R.string.golden_distinction);
                    } else {
                        titleLabel = org.alvenex.android.listeners.PacketHandler.distinctionTitle;
                    }
                    Log.e("cccvb", titleLabel);
                    if (titleLabel.contains("Marchint")) {
                        badgeView.setVisibility(View.VISIBLE);
                        Log.e("cccvb1", titleLabel);
                    } else {
                        Log.e("cccvb2", titleLabel);
                    }
                    titleText.setText(titleLabel);
                    // Cleared once shown, so a repeated event 77 does nothing until a new title
                    // arrives.
                    org.alvenex.android.listeners.PacketHandler.distinctionTitle = "";
                    // Fades from 20% to full opacity each second and repeats without end, keeping
                    // the title visible between cycles.
                    AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
                    anim.setDuration(1000L);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setFillAfter(true);


                    titleText.startAnimation(anim);

                    animationView.addChild(sparkleParticles);
                    final Bitmap sparkleParticle = BitmapFactory.decodeResource(getResources(),R.drawable.spritesheet_sparkle);

                    // Height excludes the status bar, so the grid covers the area below it.
                    final float dw = WindowSize.width(PageProfailShow.this);
                    final float dh = WindowSize.height(PageProfailShow.this) - WindowSize.statusBarHeight(PageProfailShow.this);

                    // Each grid cell is a 60 dp square in pixels.
                    int width  = (int)Util.convertDpToPixel(60f, PageProfailShow.this);

                    int xCount = (int)(dw / width);
                    int yCount = (int)(dh / width);

                    // Inclusive bounds add one extra row and column to cover the partial last
                    // cell. For example, with a 1080 px width and 180 px cells, xCount is 6 and
                    // there are 7 columns. With a 1848 px height, yCount is 10 and there are 11
                    // rows, so 77 particles are made.
                    for (int x = 0 ; x <= xCount ; x++) {
                        for (int y = 0 ; y <= yCount ; y++) {
                            // The sheet holds 13 frames in one row, so each frame is a 13th of the
                            // bitmap width. Math.random() * 3 + 1 lies in [1, 4), so each particle
                            // gets a frequency of 1, 2 or 3.
                            SpriteSheetDrawer style = new SpriteSheetDrawer(sparkleParticle, sparkleParticle.getWidth() / 13, sparkleParticle.getHeight(), 13, 13).spriteLoop(true).frequency((int)(Math.random() * 3 + 1));
                            DisplayObject particle = new DisplayObject();
                            // The particle is placed at its cell's top-left corner, (x * width, y
                            // * width).
                            particle.with(style).tween().transform(x * width,  + y * width).end();
                            sparkleParticles.addChild(particle);
                        }
                    }
                    animationView.tickStart();
                    // After 4000 ms a plain thread, not the UI thread, calls animationView.tickStop() and
                    // sparkleParticles.removeAllChildren().
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            animationView.tickStop();
                            sparkleParticles.removeAllChildren();
                        }
                    }.start();
                }
            });
        }
    }

/**
 * Copies non-empty text to the system clipboard. Below Honeycomb it uses the text-only clipboard
 * manager; from Honeycomb on, it sets a plain-text ClipData labeled "Your OTP". Null or empty text
 * returns at once.
 */
public void copyToClipboard(String text, String name)
{
    if (text == null || text.length() < 1)
        return;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        ((android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
    else
        ((android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Your OTP", text));

    Toast copiedToast = Toast.makeText(getApplicationContext(), "2131689645"+name, Toast.LENGTH_SHORT);
    copiedToast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 50, 50);
}
/**
 * Copies the status text when the sender's id is copystatus and ignores every other id. statusView
 * is assigned in VCardLoadTask.onPreExecute, so it is null until that task has been started.
 */
public void actionClick(View sender){
			if(sender.getId() == R.id.copystatus){
                copyToClipboard(statusView.getText().toString(), getString(R.string.Status_text));
            }

		}
}
