/*
 * Lists the field type modes from FieldType.ModeToName, with the mode given in the selectedMode
 * argument passed to the adapter, and reports the user's pick. Tapping a row fires
 * fieldTypeModeSelected through the event service with the row's displayed name and then pops this
 * screen.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.FieldTypeModeAdapter;

public class FieldTypeModeScreen extends ZeteticFragment {
    private int ROW_HEIGHT= 37;

    @Override
    public void configureInterface() {
        setTitle(R.string.mode);

        String selectedMode = getArgument("selectedMode");
        TouchListView fieldTypeModeList = (TouchListView)findViewById(R.id.fieldTypeModeList);
        fieldTypeModeList.setAdapter(new FieldTypeModeAdapter(CodebookApplication.getInstance(), FieldType.ModeToName, selectedMode));
        fieldTypeModeList.setListViewHeight();
        // Kept so the inner listener can pass this fragment as the event sender.
        final FieldTypeModeScreen screen = this;
        fieldTypeModeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView selectedMode = (TextView) view.findViewById(R.id.usageName);
                // Sends the text shown in the row's usageName view, not its position or id.
                EventService.getInstance().fireEvent(screen, "fieldTypeModeSelected", selectedMode.getText().toString());
                FieldTypeModeScreen.this.popFragment();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.field_type_mode, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.field_type_mode, container,false);
    }
}
