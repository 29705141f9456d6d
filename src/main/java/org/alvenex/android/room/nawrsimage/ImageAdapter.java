/*
 * Shows a grid of badge images that can be bought with points, and handles a tap on one by either
 * spending the points or offering to buy more. onCreateViewHolder inflates a row through
 * inflateHolder, and onBindViewHolder casts it to ImageHolder and fills it in bindHolder, which
 * attaches a click listener that calls redeemImage with the item's key and price. redeemImage
 * compares the price with the balance in PacketHandler.fundsValue, sends a chat message through
 * the main account's connection, and stores the chosen key with an expiry date in the service's
 * preferences.
 */
package org.alvenex.android.room.nawrsimage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.alvenex.R;
import org.alvenex.android.listeners.PacketHandler;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.service;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;

public class ImageAdapter extends RecyclerView.Adapter {

    /**
     * Shared service instance, taken once in the constructor; it supplies both the connection and
     * the preference storage that redeemImage uses.
     */
    private MelodyService service;

    /**
     * Backing array: its length is the item count and adapter positions index straight into it, so
     * it must not be null.
     */
    private ImageItem[] items;
    /**
     * The badge activity that shows this adapter.
     */
    private Context context;


    /**
     * Holds the three views of one row, looked up once when the row is inflated so that binding
     * only has to set values.
     */
    public static class ImageHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView title;
        public LinearLayout container;

        public ImageHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            title = (TextView) v.findViewById(R.id.title);
            container = (LinearLayout) v.findViewById(R.id.lyt_parentz);
        }

    }
    public ImageAdapter(Context context, ImageItem[] items) {
        this.items = items;
        this.context = context;
        service=MelodyService.getInstance();
    }
    /**
     * Points is a display string, so every non-digit is stripped before parsing: "15,000" and
     * "15000" both give 15000, and a string with no digits makes parseInt throw. fundsValue must
     * also parse as a plain integer.
     */
    private void redeemImage(String key,String Points){
        int intPoints=Integer.parseInt(Points.replaceAll("\\D+",""));
        int fundCash = Integer.valueOf(PacketHandler.fundsValue);
        // An equal balance is enough, so a balance of 10000 can redeem a 10000 item.
        if (fundCash>=intPoints) {
            Date presentTime = new Date();
            // the badge expires one month from today
            Date ageBall = new Date(presentTime.getYear(), presentTime.getMonth() + 1, presentTime.getDate());
            // The month:day:year pattern with the US locale is the same one
            // resetNawrsImageIfExpired in MeloDyTalkApp uses to parse the expiry back.
            String dateString = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(ageBall);


            XMPPConnection connection = service.getConnection(MelodyService.mainAccount);
            Message message = new Message("messenger.example", Message.Type.chat);
            // When no connection exists, nothing is sent, nothing is stored and no message is
            // shown.
            if (connection != null) {

                // The raw price string, not the parsed number, goes into the subject, with a fixed
                // marker as the body.
                message.setSubject(Points);
                message.setBody("nawrsimage");
                if (connection == null || connection.getUser() == null) {
                    Toast.makeText(context, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                } else {
                    // The preference is written only after sendPacket returns, so an exception
                    // from the send leaves no badge stored.
                    connection.sendPacket(message);
                    Toast.makeText(context, "تم اضافة الشعار الى حسابك",Toast.LENGTH_LONG).show();

                    // The stored value is the key, a slash, then the MM:dd:yyyy expiry. The reader
                    // splits on the slash and takes the second part, and it treats any value that
                    // contains "@" as no badge.
                    service.setPreference("nawrsimage", (Object) (key + '/' + dateString));

                }
            }
        }
        else {
            // Not enough points: a dialog offers to open the points screen or to cancel, and
            // cancel just dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_send_cancel_dnd)
                    .setTitle(context.getString(R.string.Lowcredit))
                    .setMessage(context.getString(R.string.reditpointsPleasebuypointstocontinue))
                    .setPositiveButton(context.getString(R.string.Buypoints), null)
                    .setNegativeButton(context.getString(R.string.cancel_a), null)
                    .setPositiveButton(context.getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the class named service as an activity, using the context
                            // passed to the constructor.
                            Intent msulpointsintent = new Intent(context, service.class);
                            context.startActivity(msulpointsintent);
                        }

                    }).setNegativeButton(context.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.show();

        }
    }
    @Override
    public int getItemCount() {
        return items.length;
    }

    public ImageHolder inflateHolder(ViewGroup parent, int viewType)
    {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nawrsimage, parent, false);
        return new ImageHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // The cast holds because onCreateViewHolder only ever returns an ImageHolder.
        bindHolder((ImageHolder)holder, position);

    }

    public void bindHolder(ImageHolder holder, int position)
    {
        // The item is captured so the listener redeems the item shown in this row. When the holder
        // is recycled, bindHolder runs again and replaces the listener.
        final ImageItem item = items[position];
        // The title is the price string followed by a fixed suffix.
        holder.title.setText(items[position].getPoints()+" / نقطة");
        holder.image.setImageResource(items[position].getImageRes());

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redeemImage(item.getKey(),item.getPoints());
            }
        });
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        return inflateHolder(parent, viewType);
    }
}
