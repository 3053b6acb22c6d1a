/*
 * Row view for an entry: name, category, an image, a paperclip marking attachments and a star
 * showing favorite state. Clicks on the name or category are forwarded to the listener passed to
 * setOnClickListener, which is also registered on the row itself. The star and the image take
 * separate listeners.
 */
package net.zetetic.strip.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class EntryCategoryView extends LinearLayout
{

	TextView entryName, categoryName, disclosure;
	View.OnClickListener listener;
	ImageView image;
	AppCompatImageView paperclip;

	public EntryCategoryView(Context context, AttributeSet attrs)
	{
	   	super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The star strings set in setFavorite are drawn with this typeface.
		Typeface fontAwesome = CodebookApplication.getInstance().getFontAwesomeTypeFace();
		View view = inflater.inflate(R.layout.entry_category_view, this);

	   	entryName = (TextView) view.findViewById(R.id.namespace);
	   	categoryName = (TextView) view.findViewById(R.id.category);
		disclosure = (TextView) view.findViewById(R.id.disclosureText);
		paperclip = (AppCompatImageView) view.findViewById(R.id.paperclip);
		image = (ImageView) view.findViewById(R.id.image);
		disclosure.setTypeface(fontAwesome);
		// The paperclip starts hidden until a caller reports attachments.
		setHasAttachments(false);

		// The listener field is read at click time, so one set later still applies; until then,
		// name clicks are ignored. The clicked child view, not the row, is passed on.
		entryName.setOnClickListener(v -> {
			if(listener != null) {
				listener.onClick(v);
			}
		});

		categoryName.setOnClickListener(v -> {
			if(listener != null) {
				listener.onClick(v);
			}
		});
	}

	private String getString(int stringResourceId) {
		return CodebookApplication.getInstance().getString(stringResourceId);
	}

	public void setBitmap(Bitmap bitmap) {
		image.setImageBitmap(bitmap);
	}

	public void setCategoryNameText(String category) {
		categoryName.setText(category);
	}

	public void setEntryNameText(String entryName) {
		this.entryName.setText(entryName);
	}
	
	public void setFavorite(boolean isFavorite)
	{
		String disclosureText;
	   	int disclosureColor;

		// A favorite shows the filled star in the favorite_star color; otherwise the hollow star
		// takes the codebook_background color.
		if(isFavorite)
		{
			disclosureText = getString(R.string.star);
			disclosureColor = Color.parseColor(getString(R.color.favorite_star));
		}
		else
		{
			disclosureText = getString(R.string.hollow_star);
			disclosureColor = Color.parseColor(getString(R.color.codebook_background));
		}
			disclosure.setText(disclosureText);
			disclosure.setTextColor(disclosureColor);
		}

	public void setFavoriteOnClickListener(View.OnClickListener listener) {
		disclosure.setOnClickListener(listener);
	}

	public void setHasAttachments(boolean hasAttachments)
	{
		// INVISIBLE rather than GONE keeps the paperclip's space, so the row layout does not
		// shift.
		int visibility = hasAttachments ? VISIBLE : INVISIBLE;
		if(paperclip != null) {
			paperclip.setVisibility(visibility);
		}
	}

	public void setImageOnClickListener(View.OnClickListener listener) {
		image.setOnClickListener(listener);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		super.setOnClickListener(listener);
		// Stored so that clicks on the name and category reach the same listener as the row.
		this.listener = listener;
	}
}
