/*
 * Screen for buying a message colour with account credit. A button click records a colour name and
 * checks PacketHandler.fundsValue against a price: 200000 for rainbow and 5000 for the rest. If
 * the credit is enough, a fixed chat message goes to the server over the current account's
 * connection. Otherwise a low-credit dialog offers to open the service activity. After a send, the
 * colour name and a formatted date are stored in the msgcolornew preference. buyClick tells
 * buttons apart by comparing the clicked view with the fields set in onCreate.
 */
package org.alvenex.android.mass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.alvenex.R;
import org.alvenex.android.listeners.PacketHandler;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;

public class GoogleAdscolor extends android.support.v7.app.AppCompatActivity {
    private Button greyButton;
    private Button deepPurpleButton;
    private Button blueButton;
    private Button greenButton;
    private Button purpleButton;
    private Button pinkButton;
    private Button darkRedButton;
    private Button amberButton;
    private Button starButton;
    private Button blackButton;
    private Button goldenButton;
    private LinearLayout colorRedLayout;
    private LinearLayout colorOrangeLayout;
    private LinearLayout colorGrayLayout;
    private LinearLayout colorZhrLayout;
    private LinearLayout colorBlueLayout;
    private LinearLayout colorGreenLayout;
    private Button rainbowButton;
    /**
     * Set by buyClick before each credit check and saved with a date after a send. If the clicked
     * view matches no button, it keeps its earlier value, or null.
     */
    private String selectedColor;
    private MelodyService melodyService; 

    private void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    private void checkCreditsForRainbow() {
        // Rainbow needs at least 200000 in PacketHandler.fundsValue; anything less shows the
        // low-credit dialog.
        if (Integer.valueOf(PacketHandler.fundsValue) >= 200000){
           sendRainbowMessage();
        } else {
            // Each dialog button is set twice, and the later call with a listener replaces the
            // null one. Buy points therefore opens the service activity for a result with request
            // code 11, and cancel only dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_send_cancel_dnd)
                    .setTitle(getString(R.string.Lowcredit))
                    .setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
                    .setPositiveButton(getString(R.string.Buypoints), null)
                    .setNegativeButton(getString(R.string.cancel_a), null)
                    .setPositiveButton(getString(R.string.Buypoints), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivityForResult(new Intent(GoogleAdscolor.this, service.class), 11);
                        }})
                    .setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton){

                        }})
                    .show();
        }
    }
    private void sendRainbowMessage() {
        Date date = new Date();
        // Builds the stored date from the deprecated year, month and day fields, with the month
        // advanced by one. Date normalises overflow, so March 15 becomes 04:15 in MM:dd:yyyy,
        // December rolls into January of the next year, and January 31 turns into March 3 (or 2 in
        // a leap year).
        Date date11 = new Date(date.getYear(), date.getMonth() + 1, date.getDate());
        SimpleDateFormat sff = new SimpleDateFormat("MM:dd:yyyy", Locale.US);
        String dt = sff.format(date11);
        XMPPConnection conn = melodyService.getConnection(MelodyService.currentAccount);
        // Addressed to the server domain itself rather than a user, with a fixed keyword as the
        // body.
        Message msg = new Message("messenger.example", Message.Type.chat);

        // With no connection for the current account, nothing is sent and no toast appears. A
        // connection without a logged-in user shows the try-again toast instead.
        if (conn != null){
            String qwertyaa = "changecolorrainbow";
            msg.setBody(qwertyaa);
            if (conn != null && conn.getUser() != null) {
                conn.sendPacket(msg);
                showToast(getString(R.string.Colorchangedsuccessfully));
                // Saves the colour name and the date joined by a slash, for example "rainbow/"
                // followed by the MM:dd:yyyy string.
                melodyService.setPreference("msgcolornew", (Object) (selectedColor + "/"+dt));
            } else showToast(getString(R.string.Tryagainlater));
        } 
    }
    private void checkCreditsForColor() {
        // Plain colours need at least 5000 credit; below that the same low-credit dialog as the
        // rainbow path appears.
        if (Integer.valueOf(PacketHandler.fundsValue) >= 5000){
           sendColorMessage();
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_send_cancel_dnd)
                    .setTitle(getString(R.string.Lowcredit))
                    .setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
                    .setPositiveButton(getString(R.string.Buypoints), null)
                    .setNegativeButton(getString(R.string.cancel_a), null)
                    .setPositiveButton(getString(R.string.Buypoints), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivityForResult(new Intent(GoogleAdscolor.this, service.class), 11);
                        }})
                    .setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton){

                        }})
                    .show();
        }
    }
    /**
     * Follows the same flow as sendRainbowMessage, with a different fixed body. Connection checks,
     * date and preference handling match.
     */
    private void sendColorMessage() {
				Date date = new Date();
				Date date11 = new Date(date.getYear(),date.getMonth()+1,date.getDate());
				SimpleDateFormat sff = new SimpleDateFormat("MM:dd:yyyy", Locale.US);
				String dt = sff.format(date11);
        XMPPConnection conn = melodyService.getConnection(MelodyService.currentAccount);
        Message msg = new Message("messenger.example", Message.Type.chat);
        if (conn != null){
          String qwertyaa = "hjkl";
          msg.setBody(qwertyaa);
          if (conn != null && conn.getUser() != null) {
            conn.sendPacket(msg);
            showToast(getString(R.string.Colorchangedsuccessfully));
            melodyService.setPreference("msgcolornew",  (Object) (selectedColor+"/"+dt));
  				} else showToast(getString(R.string.Tryagainlater));
        }
    }

    public void buyClick(View view) {
    	// Rainbow returns early to its own price check. Every other click falls through the
    	// identity checks to the 5000-credit path.
    	if (view == rainbowButton) {
			selectedColor = "rainbow";
			checkCreditsForRainbow();
    		return;
    	}

		// The stored name follows the field, not the view ID it was looked up with. For example,
		// the button found as color_id_red yields "GREY".
		if (view == greyButton) selectedColor = "GREY";
		if (view == deepPurpleButton) selectedColor = "Deep_purple";
		if (view == blueButton) selectedColor = "BLUE";
		if (view == greenButton) selectedColor = "GREEN";
		if (view == purpleButton) selectedColor = "PURPLE";
		if (view == pinkButton) selectedColor = "Pink";
		if (view == goldenButton) selectedColor = "Golden";
		if (view == darkRedButton) selectedColor = "Dark_Red";
		if (view == amberButton) selectedColor = "Amber";
		if (view == starButton) selectedColor = "Star";
		if (view == blackButton) selectedColor = "Black";
		
		checkCreditsForColor();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        // Fetched before the layout is set. Both send methods read it through getConnection and
        // setPreference.
        melodyService = MelodyService.getInstance();
        setContentView(R.layout.activity_creditsz);
        colorRedLayout  = (LinearLayout) findViewById(R.id.color_red);
        colorBlueLayout  = (LinearLayout) findViewById(R.id.color_blue);
        colorGreenLayout  = (LinearLayout) findViewById(R.id.color_green);
        colorOrangeLayout  = (LinearLayout) findViewById(R.id.color_orang);
        colorGrayLayout  = (LinearLayout) findViewById(R.id.color_gray);
        colorZhrLayout  = (LinearLayout) findViewById(R.id.color_zhr);
		greyButton = (Button) findViewById(R.id.color_id_red);
		deepPurpleButton = (Button) findViewById(R.id.color_id_blue);
		blueButton = (Button) findViewById(R.id.color_id_green);
		greenButton = (Button) findViewById(R.id.color_id_orang);
		purpleButton = (Button) findViewById(R.id.color_id_gray);
		pinkButton = (Button) findViewById(R.id.color_id_zhr);
		darkRedButton = (Button) findViewById(R.id.color_id_star);
		amberButton = (Button) findViewById(R.id.color_id_x);
		starButton = (Button) findViewById(R.id.color_id_n);
		blackButton = (Button) findViewById(R.id.color_id_b);
		goldenButton = (Button) findViewById(R.id.color_id_wrdy);
		rainbowButton = (Button) findViewById(R.id.color_id_rainbow);
   }
}
