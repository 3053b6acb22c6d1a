/*
 * Callback contract that receives a single assist-structure view node per call.
 */
package net.zetetic.strip.services.autofill;

import android.app.assist.AssistStructure;

public interface NodeProcessor {
    void processNode(AssistStructure.ViewNode node);
}
