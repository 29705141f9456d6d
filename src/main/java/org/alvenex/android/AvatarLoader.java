/*
 * Loads contact and room avatars into ImageViews from three tiers: the service's in-memory bitmap
 * table, image files under StoragePaths.imageCacheDir, and vCard downloads over the account's XMPP
 * connection. loadAvatar and displayAvatar check memory and then disk, decode files with
 * subsampling, and queue an AvatarSaveTask when no file exists. fetchAvatar starts an
 * AvatarFetchTask without consulting pendingRequests, while scheduleAvatarFetch posts a
 * deduplicated request to the service. Downloaded bytes are stored in a file named after the JID
 * with "/" replaced by "%". Finished tasks send broadcasts so that views can refresh.
 */
package org.alvenex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.VCard;

public class AvatarLoader
{

	public static String currentAvatarKey = "o";
	/**
	 * Set by scheduleAvatarFetch before it posts a VCardRequestRunnable, which reads it; the
	 * runnable depends on that order.
	 */
	private static MelodyService service;
	private static int imageHeightDp = 52;
	private static int imageWidthDp = 52;
	private static int avatarWidthDp = 280;
	private static int avatarHeightDp = 280;
	/**
	 * Keyed by account; each list holds the escaped JIDs ("%" for "/") already handed to an
	 * AvatarSaveTask. This class only adds entries, so a JID queued once is not queued again
	 * through these paths while the map lives.
	 */
	private static Hashtable<String, List<String>> pendingRequests = new Hashtable<String, List<String>>();
	private Context context;

	public AvatarLoader(Context context)
	{
		this.context = context;
	}

	/**
	 * Starts a vCard download with AvatarFetchTask only if the contact is currently available on
	 * the current account; the image argument is not used, and any exception is swallowed.
	 */
	public static void fetchAvatar(final Activity activity, final String jid,
			final ImageView image)
	{
		// The new thread only posts a runnable to the UI thread, so the presence check and task
		// creation run on the main thread; the AsyncTask then does the network work in the
		// background.
		new Thread()
		{
			@Override
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						MelodyService melodyService = MelodyService.getInstance();

						try
						{
							if (melodyService.getPresence(MelodyService.currentAccount, jid).isAvailable())
								new AvatarFetchTask(
										MelodyService.getInstance().getConnection(
												MelodyService.currentAccount), jid)
												.execute();
						} catch (Exception exc)
						{
						}

					}
				});
			}
		}.start();
	}

	/**
	 * Looks the JID up in memory under its escaped form, then in the disk cache (decoding at a 200
	 * dp bound), and otherwise queues a download if the contact is available. Finally it sizes and
	 * fills the ImageView, falling back to a placeholder when there is no bitmap.
	 */
	public static void loadAvatar(final Activity activity, final String jid,
			final ImageView image, final boolean isGroup)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Bitmap avatar = null;
						MelodyService melodyService = MelodyService.getInstance();
						Hashtable<String, Bitmap> avatars = melodyService.getAvatarCache();

						// The escaping makes a full JID such as "room@host/nick" the key
						// "room@host%nick", which is also its file name on disk.
						if (avatars.containsKey(jid.replace("/", "%")))
							avatar = avatars.get(jid.replace("/", "%"));
						else
						{
							try
							{
								String filename = StoragePaths.imageCacheDir
										+ "/" + jid.replace("/", "%");
								File avatarFile = new File(filename);

								if (avatarFile.exists())
								{
									DisplayMetrics metrics = activity
											.getResources()
											.getDisplayMetrics();
									// The target is 200 dp in pixels, for example 200 × 2.0
									// density = 400 px on each side.
									int adjWidthPx = (int) (200 * metrics.density);
									int adjHeightPx = (int) (200 * metrics.density);

									Options opts = new Options();
									// This first decode only reads the image bounds into opts and
									// returns no bitmap.
									opts.inJustDecodeBounds = true;
									avatar = BitmapFactory.decodeFile(
											filename, opts);

									try
									{
										// The sample size computed from those bounds and the
										// target makes the second decode subsample the file rather
										// than load it at full size; the result is then kept in
										// the memory table.
										opts.inSampleSize = BitmapUtils
												.calculateInSampleSize(opts,
														adjWidthPx,
														adjHeightPx);
										opts.inJustDecodeBounds = false;
										avatar = BitmapFactory.decodeFile(
												filename, opts);
										avatars.put(jid.replace("/", "%"),
												avatar);
									}

									catch (Exception e)
									{
									}

								} else if (melodyService
										.getPresence(MelodyService.currentAccount, jid)
										.isAvailable())
								{
									try
									{
										// A download is queued only if the escaped JID is not
										// already in this account's pending list; the first
										// request for an account creates that list.
										if (pendingRequests
												.containsKey(MelodyService.currentAccount))
										{
											List<String> requested = pendingRequests
													.get(MelodyService.currentAccount);
											if (!requested
													.contains(jid.replace("/",
															"%")))
											{
												requested.add(jid.replace("/", "%"));
												new AvatarSaveTask(
														MelodyService.getInstance().getConnection(
																MelodyService.currentAccount),
														jid)
														.execute();
											}
										} else
										{
											List<String> requested = new ArrayList<String>();
											requested.add(jid.replace("/", "%"));
											pendingRequests.put(
													MelodyService.currentAccount, requested);
											new AvatarSaveTask(
													MelodyService.getInstance().getConnection(
															MelodyService.currentAccount),
													jid)
													.execute();
										}

									} catch (Exception exc)
									{
									}
								}
							} catch (Exception e)
							{
							}
						}

						// Only the width is set, to imageWidthDp in pixels (52 dp at density 3.0
						// gives 156 px); the height stays as laid out.
						if (image != null)
						{
							int adjWidthPx = (int) (imageWidthDp * activity
									.getResources().getDisplayMetrics().density);
							android.view.ViewGroup.LayoutParams params = image
									.getLayoutParams();
							params.width = adjWidthPx;

							image.setLayoutParams(params);

							// A group with no bitmap returns before setVisibility, so the view
							// keeps its previous visibility. A conference-domain JID with an empty
							// resource part also gets the group placeholder; all others get the
							// contact placeholder.
							if (avatar != null)
								image.setImageBitmap(avatar);
							else if (isGroup)
							{
								image.setImageResource(R.drawable.avatar_group);
								return;
							}
							else if (jid.contains("@conference.messenger.example")
									&& StringUtils.parseResource(jid).length() < 1)
								image.setImageResource(R.drawable.avatar_group);
							else
								image.setImageResource(R.drawable.avatar_contact);

							image.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The posted runnable repeats the availability and pending-list checks before it starts an
	 * AvatarSaveTask.
	 */
	public static void scheduleAvatarFetch(final String jid)
	{
		service = MelodyService.getInstance();
		service.post(new VCardRequestRunnable(jid));
	}

	/**
	 * Same as displayAvatar for a non-group JID, so a missing bitmap shows the contact
	 * placeholder.
	 */
	public static void showAvatar(final Activity activity, final String jid,
			final ImageView image)
	{
		displayAvatar(activity, jid, image, false);
	}

	public static void loadAvatarQuick(final Activity activity,
			final String jid, final ImageView image)
	{
		loadAvatar(activity, jid, image, false);
	}

	/**
	 * Unlike loadAvatar, this uses the JID exactly as given for the memory key and file name, so
	 * callers pass it already escaped; "%" is turned back into "/" only for the network request.
	 * It decodes at the 52 dp row size, records the file path on the matching Member, and queues a
	 * download without checking presence.
	 */
	public static void displayAvatar(final Activity activity, final String jid,
			final ImageView image, final boolean isGroup)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Bitmap avatar = null;
						MelodyService melodyService = MelodyService.getInstance();
						Hashtable<String, Bitmap> avatars = melodyService.getAvatarCache();
						melodyService.getNoImageAvatar();

						if (avatars.containsKey(jid))
							avatar = avatars.get(jid);
						else
						{
							try
							{
								String filename = StoragePaths.imageCacheDir
										+ "/" + jid;

								File avatarFile = new File(filename);

								if (avatarFile.exists())
								{
									DisplayMetrics metrics = activity
											.getResources()
											.getDisplayMetrics();
									// For example, at density 2.0 the target is 104 × 104 px.
									int adjWidthPx = (int) (imageWidthDp * metrics.density);
									int adjHeightPx = (int) (imageHeightDp * metrics.density);

									Options opts = new Options();
									opts.inJustDecodeBounds = true;
									avatar = BitmapFactory.decodeFile(
											filename, opts);

									try
									{
										opts.inSampleSize = BitmapUtils
												.calculateInSampleSize(opts,
														adjWidthPx,
														adjHeightPx);
										opts.inJustDecodeBounds = false;
										avatar = BitmapFactory.decodeFile(
												filename, opts);
										avatars.put(jid, avatar);

										Member member;

										// A Member is created when the registry has none for this
										// JID. Its type is room, chatroom or user, chosen from
										// whether the JID contains "conference" and from what
										// parseResource returns.
										if (AppState.members.getMember(jid) == null)
										{
											member = new Member();
											member.type = jid.contains("conference")
													&& StringUtils
															.parseResource(jid) == "" ? Member.MemberType.room
													: jid.contains("conference")
															&& StringUtils
																	.parseResource(jid) != "" ? Member.MemberType.chatroom
															: Member.MemberType.user;

											member.jid = jid.replace("/", "%");
											AppState.members.addMember(member);
										} else
										{
											member = AppState.members.getMember(jid);
										}

										member.avatarPath = filename;

										AppState.members.updateMember(member);

									}

									catch (Exception e)
									{
									}

								} else
								{
									if (pendingRequests
											.containsKey(MelodyService.currentAccount))
									{
										List<String> requested = pendingRequests
												.get(MelodyService.currentAccount);
										// Same per-account deduplication as loadAvatar, but keyed
										// on the JID exactly as passed.
										if (!requested.contains(jid))
										{
											requested.add(jid);
											new AvatarSaveTask(
													MelodyService.getInstance().getConnection(
															MelodyService.currentAccount),
													jid.replaceAll("%", "/"))
													.execute();
										}
									} else
									{
										List<String> requested = new ArrayList<String>();
										requested.add(jid);
										pendingRequests.put(MelodyService.currentAccount,
												requested);
										new AvatarSaveTask(
												MelodyService.getInstance().getConnection(
														MelodyService.currentAccount),
												jid.replaceAll("%", "/"))
												.execute();
									}
								}
							} catch (Exception e)
							{
							}
						}

						if (image != null)
						{
							int adjWidthPx = (int) (imageWidthDp * activity
									.getResources().getDisplayMetrics().density);
							android.view.ViewGroup.LayoutParams params = image
									.getLayoutParams();
							params.width = adjWidthPx;

							image.setLayoutParams(params);

							if (avatar != null)
								image.setImageBitmap(avatar);
							else if (isGroup)
							{
								image.setImageResource(R.drawable.avatar_group);
								return;
							}
							else
								image.setImageResource(R.drawable.avatar_contact);

							image.setVisibility(View.VISIBLE);
						}

					}
				});
			}
		}.start();
	}

	/**
	 * Performs the same availability check and deduplicated AvatarSaveTask start as loadAvatar,
	 * using the static service captured by scheduleAvatarFetch; exceptions are swallowed.
	 */
	static class VCardRequestRunnable implements Runnable
	{
		private final String jid;

		VCardRequestRunnable(String jid)
		{
			this.jid = jid;
		}

		@Override
		public void run()
		{
			try
			{
				if (service.getPresence(MelodyService.currentAccount, jid).isAvailable())
				{
					if (pendingRequests.containsKey(MelodyService.currentAccount))
					{
						List<String> requested = pendingRequests
								.get(MelodyService.currentAccount);
						if (!requested.contains(jid.replace("/", "%")))
						{
							requested.add(jid.replace("/", "%"));
							new AvatarSaveTask(MelodyService.getInstance().getConnection(
									MelodyService.currentAccount), jid)
									.execute();
						}
					} else
					{
						List<String> requested = new ArrayList<String>();
						requested.add(jid.replace("/", "%"));
						pendingRequests.put(MelodyService.currentAccount, requested);
						new AvatarSaveTask(MelodyService.getInstance().getConnection(
								MelodyService.currentAccount), jid)
								.execute();
					}
				}
			} catch (Exception exc)
			{
			}
		}
	}

	/**
	 * Downloads one contact's vCard in doInBackground, saves the avatar bytes to the cache
	 * directory, and records the file on the contact's Member. onPostExecute then sends the UPDATE
	 * and PRESENCE_CHANGED broadcasts on the UI thread after every completed run, whether or not a
	 * file was written.
	 */
	private static class AvatarSaveTask extends AsyncTask<Void, Integer, Void>
	{
		private XMPPConnection connection;
		private String jid;

		public AvatarSaveTask(XMPPConnection connection, String jid)
		{
			this.connection = connection;
			this.jid = jid;
		}

		protected Void fetchVCard(Void... params)
		{
			File cacheDir = new File(StoragePaths.imageCacheDir);
			cacheDir.mkdirs();

			try
			{
				// Only the JID's own cached file counts as a hit.
				String[] matches = cacheDir.list(new ExactNameFilter(jid.replace("/", "%")));

				// An existing file for the escaped JID ends the task before any network request,
				// so this task never refreshes a cached avatar.
				if (matches.length > 0)
					return null;

				VCard vcard = new VCard();
				// This runs inside doInBackground, so the vCard request stays off the UI thread.
				vcard.load(connection, jid);
				byte[] avatar = vcard.getAvatar();

				// A vCard with no photo gives null and nothing is written; otherwise the bytes are
				// stored exactly as received, without decoding or resizing.
				if (avatar != null)
				{
					FileOutputStream out = new FileOutputStream(
							StoragePaths.imageCacheDir + "/"
									+ jid.replace("/", "%"));
					out.write(avatar);
					out.close();

					String filename = StoragePaths.imageCacheDir + "/"
							+ jid.replace("/", "%");

					File avatarFile = new File(filename);

					if (avatarFile.exists())
					{

						Member member;

						// Members are keyed by the escaped JID, matching the file name and the key
						// displayAvatar uses.
						if (AppState.members.getMember(jid.replace("/", "%")) == null)
						{
							member = new Member();
							member.type = jid.contains("conference")
									&& StringUtils.parseResource(jid) == "" ? Member.MemberType.room
									: jid.contains("conference")
											&& StringUtils.parseResource(jid) != "" ? Member.MemberType.chatroom
											: Member.MemberType.user;

							member.jid = jid.replace("/", "%");
							AppState.members.addMember(member);
						} else
						{
							member = AppState.members.getMember(jid.replace("/", "%"));
						}

						member.avatarPath = filename;

						AppState.members.updateMember(member);

					}
				}

			} catch (Exception ex)
			{
			}

			return null;
		}

		protected void onAvatarSaved(Void result)
		{

			MelodyService.getInstance().sendBroadcast(new Intent("org.alvenex.android.UPDATE"));
			MelodyService.getInstance().sendBroadcast(new Intent("org.alvenex.android.PRESENCE_CHANGED"));
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return fetchVCard(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onAvatarSaved(result);
		}
	}

	/**
	 * Performs the same download and file write as AvatarSaveTask, but instead of updating the
	 * Member it dispatches a CONTACT_UPDATED event carrying the unescaped JID in a Bundle under
	 * "jid". It creates the cache directory only when it is missing.
	 */
	private static class AvatarFetchTask extends AsyncTask<Void, Integer, Void>
	{

		private XMPPConnection connection;
		private String jid;

		public AvatarFetchTask(XMPPConnection connection, String jid)
		{
			this.connection = connection;
			this.jid = jid;
		}

		protected Void fetchVCard(Void... params)
		{
			File cacheDir = new File(StoragePaths.imageCacheDir);

			if (!cacheDir.exists())
				cacheDir.mkdirs();

			try
			{

				String[] matches = cacheDir.list(new ExactNameFilter(jid.replace("/", "%")));

				if (matches.length > 0)
					return null;

				VCard vcard = new VCard();
				vcard.load(connection, jid);
				byte[] avatar = vcard.getAvatar();

				if (avatar != null)
				{
					FileOutputStream out = new FileOutputStream(
							StoragePaths.imageCacheDir + "/"
									+ jid.replace("/", "%"));

					out.write(avatar);
					out.close();

					Bundle bundle = new Bundle();
					bundle.putString("jid", jid);
					AppState.eventDispatcher.dispatch(
							266, "CONTACT_UPDATED",
							bundle, null);

				}
			} catch (Exception ex)
			{
			}

			return null;
		}

		protected void onAvatarFetched(Void result)
		{
			MelodyService.getInstance().sendBroadcast(new Intent("org.alvenex.android.UPDATE"));
			MelodyService.getInstance().sendBroadcast(new Intent("org.alvenex.android.PRESENCE_CHANGED"));
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return fetchVCard(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onAvatarFetched(result);
		}
	}

	/**
	 * Accepts only the file name that equals the given name.
	 */
	private static class ExactNameFilter implements FilenameFilter
	{
		private String name;

		public ExactNameFilter(String name)
		{
			this.name = name;
		}

		@Override
		public boolean accept(File dir, String filename)
		{
			// Case-sensitive equality, so "a%b" and "A%b" count as different cache files.
			return (filename.equals(name));
		}
	}

}
