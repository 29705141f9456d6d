/*
 * Bound service that hands the app's account authenticator to AccountManager. Adding an account
 * only returns an intent that opens rxsem, with the authenticator response attached. Removing an
 * account deletes its provider row and its MelodyService entry, then exits the app if no accounts
 * remain or refreshes it otherwise. The other authenticator operations return null.
 */
package org.alvenex.android.mass;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.AppExitHelper;

public class AuthenticationService extends Service {
    /**
     * A single authenticator shared by all bindings. It is created lazily on the first bind, with
     * that service instance as its context.
     */
    private static Authenticator authenticator = null;

    private Authenticator getAuthenticator() {
        if (authenticator == null)
            authenticator = new Authenticator(this);
        return authenticator;
    }

	@Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        // Only the authenticator action gets a binder; any other action binds to null.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
    }

    private static class Authenticator extends
            AbstractAccountAuthenticator {

        private Context context;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                                 String accountType, String authTokenType, String[] requiredFeatures,
                                 Bundle options) {
            // AccountManager launches the intent returned under KEY_INTENT. The authenticator
            // response rides along in its extras.
            final Intent intent = new Intent(context, rxsem.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    response);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle confirmCredentials(
                AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response,
                                     String accountType) {
            return null;
        }

        @Override
        public Bundle getAccountRemovalAllowed(
                AccountAuthenticatorResponse response, Account account)
                throws NetworkErrorException {
            // account.name is matched against the jid column. Removal is always reported as
            // allowed. The first provider row with that jid, if there is one, is deleted by its
            // _id.
            String username = account.name;
            Bundle result = super.getAccountRemovalAllowed(response, account);
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
						Cursor cursor = context.getContentResolver().query(MelodyProvider.ACCOUNTS_URI,null,"jid = ?",new String[] { username },null);
						if(cursor != null && cursor.getCount() > 0){
							cursor.moveToFirst();
							String id = cursor.getString(cursor.getColumnIndex("_id"));
							cursor.close();
							context.getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "_id = "
									+ "'" + id + "'", null);
						} else if (cursor != null)
							cursor.close();
            MelodyService melodyService = MelodyService.getInstance();
            // Service cleanup, and the exit or refresh that follows, happen only when the service
            // knows this jid. The provider row is deleted either way.
            if (melodyService.hasAccount(username)) {
                melodyService.removeAccount(username);
								if(melodyService.hasNoAccounts())
                	AppExitHelper.exitApp();
								else AppExitHelper.refresh(melodyService,melodyService.getAccounts());
            }
            return result;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response,
                                   Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                                  Account account, String[] features) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                        Account account, String authTokenType, Bundle options) {
            return null;
        }
    }
}
