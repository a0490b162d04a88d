/*
 * A text element that wraps its text into lines on first draw and renders them with a bitmap font
 * or a system font. Attributes set the text, shadow color, size, alignment, font and style.
 * Changing the text, or switching the bitmap font, clears the lines so that the next draw wraps
 * again. After wrapping, text is dropped and the lines are its only copy; getAttr("data") rebuilds
 * the text by joining them. A bitmap font that has not loaded yet is fetched through
 * CachedResource, and nothing is drawn until it reports loaded.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Element
{
	public BitmapFont customFont = null;
	public String text = null;
	public String[] lines = null;
	
	public Font font;
	/**
	 * 0xFFFFFFFF means no shadow; draw skips the offset copy for that value.
	 */
	public int shadowColor = 0xFFFFFFFF;

	public int fontSize = Font.SIZE_SMALL;
	public int fontFace = Font.FACE_PROPORTIONAL;
	public boolean italic = false;
	public boolean underline = false;
	public boolean bold = false;
	
	public int align = Graphics.LEFT | Graphics.TOP;
	public int lineHeight = 0;

	public TextItem()
	{
		// A width of -1 makes wrapText use the document width on first draw.
		width = -1;
		height = -1;
		
		updateFont();
	}

	public int getLineHeight()
	{
		// Bitmap metrics are used only once that font has loaded; until then the system font's are
		// used.
		if (customFont != null && customFont.isLoaded())
		{
			return customFont.getLineHeight();
		}
		
		return font.getHeight();
	}
	
	public int getBaseline()
	{
		if (customFont != null && customFont.isLoaded())
		{
			return customFont.getBaseline();
		}
		
		return font.getBaselinePosition();
	}
	
	public int getTextWidth(String data)
	{
		if (customFont != null && customFont.isLoaded())
		{
			return customFont.getStringWidth(data);
		}
		
		return font.stringWidth(data);
	}
	
	private void updateFont()
	{
		int style = Font.STYLE_PLAIN;
		
		if (italic)
			style |= Font.STYLE_ITALIC;
		if (underline)
			style |= Font.STYLE_UNDERLINED;
		if (bold)
			style |= Font.STYLE_BOLD;

		font = Font.getFont(fontFace, style, fontSize);
		lineHeight = font.getHeight();
		
		// Rejoins the wrapped lines into text, so the next draw wraps with the new metrics.
		if (text == null && lines != null)
		{
			text = (String) getAttr("data");
			lines = null;
		}
	}

	private void wrapText()
	{
		if (width == -1)
			width = document.width;

		// either a BitmapFont or a system Font
		Object f = null;

		if (customFont != null && customFont.isLoaded())
		{
			f = customFont;
			lineHeight = customFont.getLineHeight();
		}
		else
		{
			f = font;
			lineHeight = font.getHeight();
		}

		// height only grows, so it is at least one line high; it is also passed to the wrap
		// routine.
		height = Math.max(height, lineHeight);

		// Single-line path: text narrower than width and without a newline stays one line, e.g.
		// text measuring 60 against width 100. Text measuring exactly 100 goes to wrapping.
		if (AppUtil.measureText(text, 0, text.length(), f) < width && text.indexOf('\n') == -1)
		{
			lines = new String[1];
			lines[0] = text;
		}
		else
		{
			// line wrap
			Vector vector = AppUtil.wrapText(text, width, height, f);
			
			lines = new String[vector.size()];
			vector.copyInto(lines);

			vector = null;
		}

		// The text is dropped once wrapped; getAttr rebuilds it from the lines.
		text = null;
	}

	public void draw(Graphics g, int x, int y)
	{
		super.draw(g, x, y);

		if (lines == null)
		{
			// With no text, or with a bitmap font still loading, nothing is drawn on this pass.
			if (text == null || (customFont != null && !customFont.isLoaded()))
				return;

			wrapText();
		}

		if (lines != null)
		{
			x += super.posX;
			y += super.posY;

			g.setFont(font);
			g.setColor(color);

			int fontHeight = lineHeight;

			int len = lines.length;
			for (int c = 0; c < len; c++)
			{
				if (shadowColor != 0xFFFFFFFF)
				{
					g.setColor(shadowColor);

					if (customFont != null)
					{
						customFont.drawString(g, lines[c], x + 1, y + 1, align);
					}
					else
					{
						g.drawString(lines[c], x + 1, y + 1, align);
					}

					g.setColor(color);
				}

				if (customFont != null)
				{
					customFont.drawString(g, lines[c], x, y, align);
				}
				else
				{
					g.drawString(lines[c], x, y, align);
				}

				// Lines step down by lineHeight, which wrapText took from the bitmap font if that
				// font was loaded.
				y += fontHeight;
			}
		}
	}

	public Object getAttr(String name)
	{
		if (name.equals("data"))
		{
			if (text != null)
				return text;
			else if (lines != null)
			{
				// Lines are concatenated with no separator added between them, and null entries
				// are skipped.
				StringBuffer buffer = new StringBuffer();
				int len = lines.length;

				for (int c = 0; c < len; c++)
				{
					if (lines[c] != null)
						buffer.append(lines[c]);
				}

				return new String(buffer);
			}
		}

		return super.getAttr(name);
	}

	public boolean applyAttribute(String name, Object value)
	{
		if (name.equals("data"))
		{
			// Clearing lines makes the next draw wrap the translated text.
			text = Localizer.translate(value.toString());
			lines = null;
		}
		else if (name.equals("shadowColor"))
		{
			shadowColor = AppUtil.parseHexColor((String)value);
		}
		else if (name.equals("size"))
		{
			int size = Element.toInt(value);
			int minDelta = -1;
			
			int[] std = new int[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
			
			// pick the system font size whose height is closest to the requested one
			for (int c = 0; c < 3; c++)
			{
				Font f = Font.getFont(fontFace, Font.STYLE_PLAIN, std[c]);
				int delta = Math.abs(size-f.getHeight());
				
				// Only a strictly smaller delta wins, so ties keep the smaller size. For a request
				// of 14 with heights 12, 15 and 19, the deltas are 2, 1 and 4, and medium is
				// chosen.
				if (minDelta == -1 || delta < minDelta)
				{
					minDelta = delta;
					fontSize = std[c];
				}
			}
			
			updateFont();
		}
		else if (name.equals("align"))
		{
			align = Element.parseAlign((String)value);
		}
		else if (name.equals("font"))
		{
			boolean rewrap = false;
			String fontName = (String)value;
			
			if (fontName.equals(""))
			{
				rewrap = true;
				customFont = null;
			}
			else
			{
				BitmapFont oldFont = customFont;
				customFont = BitmapFont.getFont(fontName);
				
				// Switching to another bitmap font, the first one included, forces a rewrap.
				if (customFont != oldFont)
				{
					rewrap = true;
				}
				
				if (!customFont.isLoaded())
				{
					// The font is added as a listener on the cached resource loaded under
					// fontName.
					CachedResource resource = CachedResource.loadCached(fontName);
					resource.addListener(customFont);
				}
			}
			
			if (rewrap && text == null && lines != null)
			{
				text = (String) getAttr("data");
				lines = null;
			}
		}
		else if (name.equals("style"))
		{
			Vector st = AppUtil.splitString((String)value, ",");
			
			for (Enumeration e = st.elements(); e.hasMoreElements();)
			{
				String s = (String) e.nextElement();
				
				// Style flags are only set here and never cleared, so a later style without bold
				// keeps bold.
				if (s.equals("bold"))
				{
					bold = true;
				}
				else if (s.equals("italic"))
				{
					italic = true;
				}
				else if (s.equals("underline"))
				{
					underline = true;
				}
			}
			
			updateFont();
		}

		// Every attribute, whether handled here or not, requests a repaint before the base class
		// applies it.
		context.repaintArea();

		return super.applyAttribute(name, value);
	}

	public String toString()
	{
		return super.toString() + " data:" + (String) getAttr("data");
	}
}
