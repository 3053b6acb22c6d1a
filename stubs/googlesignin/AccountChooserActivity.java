// Stand-in for the account chooser of Google's sign-in service, which is part of the Play services
// app and cannot be had here: it answers the intent AccountPicker builds (and
// GoogleAccountCredential.newChooseAccountIntent returns) as that chooser does.
package googlesignin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the device's accounts of the types the intent allows (allowableAccountTypes); the one
 * tapped comes back with RESULT_OK and its name and type (AccountManager.KEY_ACCOUNT_NAME,
 * KEY_ACCOUNT_TYPE). Back gives RESULT_CANCELED.
 */
public class AccountChooserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Account> accounts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String type : getIntent().getStringArrayExtra("allowableAccountTypes")) {
            accounts.addAll(Arrays.asList(AccountManager.get(this).getAccountsByType(type)));
        }
        for (Account account : accounts) {
            names.add(account.name);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts.get(position).name)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, accounts.get(position).type));
            finish();
        });
        setContentView(list);
    }
}
