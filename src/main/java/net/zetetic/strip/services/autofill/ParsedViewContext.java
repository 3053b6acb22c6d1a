/*
 * Generic accessor contract for view elements, the focused element, package name, URL and host
 * application.
 */
package net.zetetic.strip.services.autofill;

import java.util.List;

public interface ParsedViewContext<TElement> {
    List<TElement> getViewElements();
    TElement getFocusedViewElement();
    String getPackageName();
    String getURL();
    HostApplication getHostApplication();
}
