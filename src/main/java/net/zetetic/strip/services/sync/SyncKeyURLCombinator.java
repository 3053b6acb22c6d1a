package net.zetetic.strip.services.sync;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.helpers.StringHelper;

public class SyncKeyURLCombinator {

    private final String keyMaterial;

    public SyncKeyURLCombinator(String keyMaterial) {
        this.keyMaterial = keyMaterial;
    }

    public String combinedURLString() {
        String[] lines = keyMaterial.split("\n");
        Uri.Builder builder = new Uri.Builder()
                .scheme("codebook")
                .authority("qr");
        List<String> addedParams = new ArrayList<>();
        for(String line : lines) {
            if(StringHelper.isEmpty(line)) continue;
            Uri uri = Uri.parse(line);
            for(String param : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(param);
                if(value == null) continue;
                // Both version 2 lines carry v=2; only the first is appended, so the merged URI
                // holds a single v.
                if(!addedParams.contains(param)) {
                    builder.appendQueryParameter(param, value);
                    addedParams.add(param);
                }
            }
        }
        return builder.toString();
    }
}
