/*
 * Describes one option row: a title, whether to show a disclosure indicator, and an optional glyph
 * resource id. Constructors that take a string resource id resolve the title at once through the
 * application instance, which must therefore be available.
 */
package net.zetetic.strip.views;

import net.zetetic.strip.helpers.CodebookApplication;

public class DisplayOption
{
	private final String title;
	/**
	 * Every constructor sets this, so unboxing in getDisplayDisclosure never meets null.
	 */
	private final Boolean disclosure;
	/**
	 * Stays 0 for constructors without a glyph, and supportsGlyph treats 0 as no glyph.
	 */
	private int glyph;
	
	public DisplayOption(String title)
	{
		this.title = title;
		this.disclosure = false;
	}

	public DisplayOption(String title, boolean displayDisclosure)
	{
		this.title = title;
		this.disclosure = displayDisclosure;
	}

	public DisplayOption(String title, int glyph, boolean displayDisclosure)
	{
		this.title = title;
		this.glyph = glyph;
		this.disclosure = displayDisclosure;
	}

	public DisplayOption(int titleStringResourceId)
	{
		this(CodebookApplication.getInstance().getString(titleStringResourceId));
	}

	public DisplayOption(int titleStringResourceId, boolean displayDisclosure)
	{
		this(CodebookApplication.getInstance().getString(titleStringResourceId), displayDisclosure);
	}
	
	public boolean getDisplayDisclosure()
	{
		return disclosure;
	}
	
	public int getDisplayGlyph()
	{
		return glyph;
	}
	
	public String getTitle()
	{
		return title;
	}

	public boolean supportsGlyph()
	{
		return glyph != 0;
	}
	
	/**
	 * The glyph comes first and the title resource second, unlike (int, boolean), where the int is
	 * the title.
	 */
	public DisplayOption(int glyph, int titleStringResourceId) {
		this(CodebookApplication.getInstance().getString(titleStringResourceId), glyph, false);
	}
	
	public DisplayOption(int glyph, int titleStringResourceId, boolean useDisclosure) {
		this(CodebookApplication.getInstance().getString(titleStringResourceId), glyph, useDisclosure);
	}
}
