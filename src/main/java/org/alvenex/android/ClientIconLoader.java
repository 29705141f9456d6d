/*
 * Shows a client icon for a contact from its capabilities string: the view is made visible with an
 * icon chosen by case-insensitive substring tests, or hidden when the string is null.
 */
package org.alvenex.android;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.alvenex.R;

public class ClientIconLoader
{

	public static void loadClientIcon(final Activity activity, final ImageView iconView, final String caps)
	{
		// The background thread only posts to the UI thread, where all view changes happen.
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
						if (caps != null && iconView != null)
						{
							iconView.setVisibility(View.VISIBLE);

							// Tests run in order and the first match wins; a string that matches
							// none of the markers gets the default client drawable.
							if (caps.toLowerCase().contains("im.example/caps/bot") || 
									caps.toLowerCase().contains("http://syriatalk.cc/"))
								iconView.setImageResource(R.drawable.client_aceim);
                            else if (caps.toLowerCase().contains("http://messenger.example/caps"))
                                iconView.setImageResource(R.mipmap.ic_launcher);
							else if (caps.toLowerCase().contains("qip"))
								iconView.setImageResource(R.drawable.client_qip);
							else if (caps.toLowerCase().contains("www.google.com/xmpp/client/caps"))
								iconView.setImageResource(R.drawable.client_talkonaut);
                            else
                                iconView.setImageResource(R.drawable.client_jabbroid);
						} else if (iconView != null)
							iconView.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}

}
