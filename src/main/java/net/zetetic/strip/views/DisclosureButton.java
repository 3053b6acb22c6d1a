/*
 * Composite view that inflates disclosure_button into itself to show a text value and an optional
 * glyph. The constructor copies the mainContent XML attribute into the text and collapses the
 * glyph container to zero width. setImage later gives the container wrap-content size and strips
 * the text padding so the glyph shows.
 */
package net.zetetic.strip.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class DisclosureButton extends FrameLayout
{
	TextView disclosure;
	final TextView mainContent;
	final LinearLayout imageViewContainer;
	final AppCompatImageView imageView;

	public DisclosureButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Inflating with this view as the root attaches the layout's children directly to the
		// button.
		LayoutInflater inflater = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.disclosure_button, this);

		mainContent = (TextView) view.findViewById(R.id.value);
		LinearLayout layout = imageViewContainer = (LinearLayout) view.findViewById(R.id.imageViewContainer);
		imageView = (AppCompatImageView) view.findViewById(R.id.glyph);
		TypedArray a;

		// attrs is null when the view is built in code, and the text then stays empty.
		if(attrs != null) {
			a = getContext().obtainStyledAttributes(attrs, R.styleable.DisclosureButton, 0,0);
			mainContent.setText(a.getText(R.styleable.DisclosureButton_mainContent));
			a.recycle();
		}

		ViewGroup.LayoutParams disclosureLayout = layout.getLayoutParams();
		// Zero width hides the glyph container until setImage resizes it.
		disclosureLayout.width = 0;
		layout.setLayoutParams(disclosureLayout);
	}

	public void setImage(int imageResourceId)
	{
		// A new params object replaces the container's existing ones, dropping any margins or
		// rules from the layout.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT,
		ViewGroup.LayoutParams.WRAP_CONTENT);

		imageViewContainer.setLayoutParams(layoutParams);
		mainContent.setPadding(0, 0, 0, 0);
		imageView.setImageResource(imageResourceId);
	}

	@Override
	public void setOnClickListener(OnClickListener l)
	{
		super.setOnClickListener(l);
	}

	public void setText(String text)
	{
		mainContent.setText(text);
	}

	public void setText(Spannable span) {
		mainContent.setText(span);
	}
}
