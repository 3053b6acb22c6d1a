/*
 * Callback that receives the selected image, identified by a string.
 */
package net.zetetic.strip.views.listeners;

public interface SelectedImageAware
{
    void selectedImage(String image);
}
