/*
 * Backs the room list. loadRooms discovers the rooms on the conference service, splits each name
 * into a name and an occupant count, orders the rooms by numeric rank with the highest first, and
 * adds them. refreshList either fetches again or re-adds the held rooms through the text filter
 * set by setFilter. getView binds each row and loads the avatar from the cache or starts one
 * AvatarTask per room. The static context and service are shared by all instances and reset by
 * each constructor.
 */
package org.alvenex.android.room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.Chats.ChatSource;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mymenu.CircleTransform;
import org.alvenex.android.talk.AppState;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.packet.DiscoverItems;

public class RoomListAdapter extends ArrayAdapter<RoomInfo> {

	/**
	 * Static, so each new adapter overwrites the instance used by all others.
	 */
	private static MelodyService melody;
	/**
	 * Marks rooms whose avatar download has started, keyed by jid. This class only adds to it.
	 */
	public  static Hashtable<String, String> pendingAvatars =new Hashtable();;
	public  static Hashtable<String, String> clickedRooms =new Hashtable();;
	/**
	 * Static so the static AvatarTask can reach it for Picasso and resources.
	 */
	static Context context;
	 ServiceDiscoveryManager discovery;
	 private boolean filtering;
	 private String filterText="";
	 private String fallbackName = "";
	
	private String selectedJid="";
	private String selectedName ="";
	private String selectedNumber ="";
	private int selectedIndex=0;
	private RoomListAdapter selfAdapter;
	/**
	 * The constructor swaps this for the caller's list, so loadRooms clears and refills that same
	 * list.
	 */
	List<RoomInfo> rooms = new ArrayList<RoomInfo>();

	public class  RankComparator implements Comparator {
	    public int compare(Object lhs, Object rhs) {
	         return compareByRank((RoomInfo)lhs, (RoomInfo) rhs);
	    }
	    public int compareByRank(RoomInfo lhs, RoomInfo rhs) {
	    	
	    	// Ranks compare as numbers, so "12" sorts above "3". An empty or non-numeric rank
	    	// throws NumberFormatException, which loadRooms does not catch.
	    	Integer num1= Integer.valueOf(lhs.rank);
	    	Integer num2= Integer.valueOf(rhs.rank);
	    	  return num1.compareTo(num2);
	      } 
	}
			

	@SuppressLint("ResourceType")
	public RoomListAdapter(Context context, List<RoomInfo> rooms) {

		// An id is passed where ArrayAdapter expects a layout, which is why the ResourceType lint
		// is suppressed. getView inflates its own layout.
		super(context,R.id.name);
		this.context=context;
		this.selfAdapter=this;
		
		melody=MelodyService.getInstance();
		this.rooms=rooms;
		// With two or fewer rooms this runs server discovery on the calling thread, which is the
		// rooms task's background thread.
		refreshList();
	}
	 
	 
	 public void loadRooms() {
		 String account=  melody.currentAccount;
		 // Both lists are cleared before the early returns. A short account, a missing connection
		 // or a failed discovery therefore leaves the list empty.
		 this.clear();
		 this.rooms.clear();
		 
		  // The same host suffix is stripped from names in matchesFilter.
		  String server= "conference.messenger.example";
		 if (account.length() < 2) return;
		 XMPPConnection connection = melody.getConnection(account);
		 if (connection == null) return;
		 discovery = ServiceDiscoveryManager.getInstanceFor(connection);
		 DiscoverItems items = new DiscoverItems();
		 try {
			 // A blocking network call. For this reason refreshList avoids calling loadRooms on
			 // the main thread.
			 items = discovery.discoverItems(server);
		 } catch (XMPPException e1) {
			 e1.printStackTrace();
			 return;
		 }
		 try {
		 Iterator<DiscoverItems.Item> iterator = items.getItems();
		 while (iterator.hasNext()) {
			 DiscoverItems.Item item = iterator.next();
			 String id = item.getEntityID();
				 String name = item.getName();
				 if ( name == null || name.length() <= 0 ) {
					 name = id;
				 }
		
				 // room names come as "name (occupants)"
				 String[] nameAndCount = name.split("\\ \\(");
				 RoomInfo rinfo = new RoomInfo();
				 rinfo.jid = id;
				 rinfo.name = nameAndCount[0];
				 try {
					 rinfo.occupantCount =nameAndCount[1].replaceAll("\\)","") ;
					
				 } catch (ArrayIndexOutOfBoundsException e) {
					 e.printStackTrace();
					 rinfo.occupantCount = "?";
				 }
			 
		                 // Spaces are removed so that Integer.valueOf in RankComparator can parse
		                 // the number.
		                 rinfo.rank=item.getNumber().replaceAll(" ","");
				 
					 rooms.add(rinfo);
			 }
		 
		 Collections.sort(rooms,new RankComparator());
		
		 // Sorting ascending and then reversing puts the highest rank first. For example, ranks 3,
		 // 12 and 7 end up as 12, 7, 3.
		 Collections.reverse(rooms);
		 
		

		 // Adds every room without applying the current filter.
		 for (int i = 0; i < rooms.size(); i++) {
			 
			 add(rooms.get(i));
		 }
		 } catch (ArrayIndexOutOfBoundsException e) {
			 e.printStackTrace();
		 }
		
		 
	 }

     /**
      * Null is ignored, and an unchanged filter skips the refresh. The filter and the names are
      * matched lowercased. Empty text turns filtering off.
      */
     public void setFilter(String filter) {
    	 if (filter == null) return;
    	 filter = filter.toLowerCase();
    	 // Compared after lowercasing, so "Lobby" and "lobby" count as the same filter.
    	 if (filterText.equals(filter)) return;
    	 if (filter.length() > 0) {
    		 filterText = filter;
    		 filtering = true;
    		 refreshList();
    	 } else {
    		 filterText = "";
    		 filtering = false;
    		 refreshList();
    	 }
     }
     
     /**
      * With two or fewer rooms the list is fetched again, and every room is added without applying
      * the filter. On the UI thread the fetch is left to the Rooms tab's reload (event 7).
      */
     public void refreshList() {
    	 clear();
    	 if (rooms.isEmpty() || rooms.size() <= 2) {
    		 if (Looper.myLooper() == Looper.getMainLooper())
    			 AppState.eventDispatcher.dispatch(7, "", new Bundle(), null);
    		 else
    			 loadRooms();
    	 } else {
	    	 // Re-adds rooms from the held list, so filtering never needs a new fetch.
	    	 for (int i = 0; i < rooms.size(); i++) {
	    		 if (filtering == false
	    		     ||
	    				 matchesFilter(rooms.get(i).name)
	    			) {
	    			add(rooms.get(i));
	    		 }
	    	 }
    	 }
     }     
     public boolean matchesFilter(String name){
     	name=name.replaceAll("@conference.messenger.example","").toLowerCase();
     	boolean contains=false;
     	if (name.indexOf(filterText) != -1 && name.contains(filterText) ){
     	contains=true;
     	}
     	
     	
     	if (contains){ 
     		return contains;
     	}
     	
     	return false;
     	
     }

     public View getView(int position, View convertView, ViewGroup parent) {
		 RoomViewHolder holder = null;
		 final RoomInfo item = getItem(position);
		 final String jid=item.jid;

		 // A recycled row keeps its view holder in the tag, so the views are looked up only once.
		 if (convertView == null) {
	    	 LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 convertView = inflater.inflate(R.layout.room_list_item_layout, null);
			 holder = new RoomViewHolder();
			 holder.icon = convertView.findViewById(R.id.room_icon);
			 holder.nameView = convertView.findViewById(R.id.room_list_roomname);
			 holder.countView = convertView.findViewById(R.id.room_list_occupantcount);
			 holder.rankView= convertView.findViewById(R.id.room_item_rank_tv);
			 holder.progress = convertView.findViewById(R.id.progresso);
			 holder.status = convertView.findViewById(R.id.statusicon);
			 convertView.setTag(holder);
		 } else {
			 holder = (RoomViewHolder) convertView.getTag();
		 }
		 // Shows the row's position in the current filtered order, not the room's rank value.
		 holder.rankView.setText(""+(position+1));
		 // AvatarTask compares this against its own room id to detect that the row was reused for
		 // another room.
		 holder.jid = jid;
		 holder.nameView.setText(item.name);
		 holder.countView.setText(item.occupantCount+"/100");
		File avatarFile = new File(StoragePaths.imageCacheDir + "/" + jid);
		if (avatarFile.exists()) {
			try {
				Picasso.with(context).load(avatarFile).resize(100, 100).transform(new CircleTransform()).into(holder.icon);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			// download the room avatar only once per room
			if (!pendingAvatars.containsKey(jid)) {
				// The marker goes in before the task starts, so later binds of the same room just
				// show the default icon.
				pendingAvatars.put(jid, "");
				Picasso.with(context).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(holder.icon);
				final RoomViewHolder avatarHolder = holder;
				// Posting to the main looper starts the AsyncTask on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						new AvatarTask(avatarHolder, jid).execute(new String[0]);
					}
				});
			} else {
				try {
					Picasso.with(context).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(holder.icon);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

		}
			// The status icon shows whether the current account has joined this room.
			if (!melody.getJoinedRooms(melody.currentAccount).containsKey(jid)) {
				holder.status.setImageResource(R.drawable.status_ofline);
		
			} else {
				holder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.status_online));
			}
		// The listener is set again on every bind, so a recycled row opens its current room and
		// not the one it showed before.
		holder.icon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					clickedRooms.remove(jid);
					RoomListFragment.showRoomDialog( item, context);
				}
			});
		
		 return convertView;
	 }

	 static class RoomViewHolder {
		 protected ImageView icon;
		 protected ImageView status;
		 protected TextView nameView;
		 protected TextView countView;
		 protected TextView rankView;
		 protected ProgressBar progress;
		 protected String jid;
	 }

	/**
	 * doInBackground downloads the room's image into the cache directory. onPostExecute then
	 * passes the resulting path, or "error", to showAvatar.
	 */
	public static class AvatarTask extends AsyncTask {

	    private RoomViewHolder holder;
	    private String roomId;

	    public AvatarTask(RoomViewHolder holder, String roomId) {
	        this.holder = holder;
	        this.roomId = roomId;
	    }
	    protected String downloadAvatar(String... params) {

	        final String avatarUrl = "http://messenger.example/upload/avaterRoom/"+ChatSource.sanitizeName(roomId)+".jpg";;
	        try {

	            MessageDigest digest = MessageDigest.getInstance("MD5");
	            digest.reset();
	            digest.update(avatarUrl.getBytes(Charset.forName("UTF8")));
	            digest.digest();
	        } catch (NoSuchAlgorithmException e) {
	        }
	        // The directory is created on first use so that the FileOutputStream below can open.
	        File cacheDir = new File(StoragePaths.imageCacheDir);
	        if (!cacheDir.exists()) {
	       	 cacheDir.mkdirs();
	        }
	        String localPath = StoragePaths.imageCacheDir + roomId.replace("/", "%");        
	        // Both streams close automatically. The body is copied in chunks of 1024 bytes until
	        // read returns -1.
	        try (BufferedInputStream in = new BufferedInputStream(new URL(avatarUrl).openStream());
	                FileOutputStream fout = new FileOutputStream(localPath)) {
	            new URL(avatarUrl).openConnection();
	            final byte data[] = new byte[1024];
	            int count;
	            while ((count = in.read(data, 0, 1024)) != -1) {
	                fout.write(data, 0, count);
	            }
	            return localPath;
	        } catch (Exception e) {
	           // Any failure, such as a network error, a missing image or a write error, returns
	           // "error", and showAvatar then falls back to the default icon.
	           return "error";
	        }
	    }

	    protected void showAvatar(final String path) {
	        super.onPostExecute(path);
	        // Created on the main thread inside onPostExecute, so the delayed runnable also runs
	        // there, 2500 ms later.
	        Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	            public void run() {
	                // The spinner is hidden before the recycle check, so it disappears even when
	                // the row now belongs to another room.
	                holder.progress.setVisibility(View.GONE);
	                // A row recycled for another room meanwhile keeps that room's icon.
	                if (!roomId.equals(holder.jid)) return;
	                if(path==null||path.isEmpty()) {
	                	//no photo
	                	try {
	                		Picasso.with(context).load(R.drawable.avatar_group).resize(100,100).transform(new CircleTransform()).into(holder.icon);

	                	} catch (IllegalArgumentException e) {
	                		e.printStackTrace();
	                	}
	                }else if(path.contains("error")) {
	                	try {
	                		Picasso.with(context).load(R.drawable.avatar_group).resize(100,100).transform(new CircleTransform()).into(holder.icon);

	                	} catch (IllegalArgumentException e) {
	                		e.printStackTrace();
	                	}
	                }else {
	                	try {
	                		Picasso.with(context).load(new File(path)).resize(100,100).transform(new CircleTransform()).into(holder.icon);

	                	} catch (IllegalArgumentException e) {
	                		e.printStackTrace();
	                	}
	                }


	            }
	        }, 2500);

	    }

	    @Override
	    protected Object doInBackground(Object[] params) {
	        return downloadAvatar((String[])params);
	    }

	    @Override
	    protected void onPostExecute(Object o) {
	        showAvatar((String)o);
	    }

	    @Override
	    protected void onPreExecute() {
	        // Runs on the main thread before the download and shows a DoubleBounce spinner tinted
	        // with the app colour.
	        holder.progress.setVisibility(View.VISIBLE);

	        DoubleBounce cubeBy = new DoubleBounce();

	        holder.progress.setIndeterminateDrawable(cubeBy);

	        cubeBy.setColor(context.getResources().getColor(R.color.colorPrimaryvioe));

	        super.onPreExecute();
	    }
	}
}
