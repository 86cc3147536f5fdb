/*
 * Word-wraps a string into lines that fit a pixel width, using the owner scene's font metrics,
 * then draws a scrollable window of those lines inside a box. layout fixes the lines and their
 * offsets once; the draw methods show visibleLines lines starting at scrollOffset, and scroll
 * moves that window one line at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPager
{
  private GameScene owner;
  public String[] lines;
  int originX;
  int originY;
  int width;
  int height;
  public int scrollOffset = 0;
  private int lineHeight = 0;
  public int visibleLines = 0;
  private int[] lineX;
  private Sprite[] font;
  private int topOffset = 0;

  static
  {
    new Vector<String>();
  }

  public TextPager(GameScene owner, Sprite[] font, String text, int x, int y, int w, int h, int style)
  {
    // The literal style 3 sets bits 1 and 2, which centre the text both ways.
    layout(owner, font, text, x, y, w, h, 3, true);
  }

  private void layout(GameScene owner, Sprite[] font, String text, int x, int y, int w, int h, int style, boolean wrap)
  {
    this.owner = owner;
    originX = x;
    originY = y;
    width = w;
    height = h;
    this.font = font;
    
    owner.setFont(font);
    Vector<String> lines = new Vector<String>();
    int lineWidth = 0;
    int lastBreak = -1;
    int breakType = 0;
    int newLine = 0;

    int i = 0;
    while (i < text.length())
    {
      // A space is a break point unless '?', '!' or ':' follows it, keeping those marks off the
      // start of a line; the space is dropped at the break.
      if ((text.charAt(i) == ' ') && (i < text.length() - 1) && (text.charAt(i + 1) != '?') && (text.charAt(i + 1) != '!') && (text.charAt(i + 1) != ':'))
      {
        breakType = 0;
        lastBreak = i;
      }
        
      // After '.', '/' or '@' the break falls just past the character, which stays on the current
      // line.
      if (((text.charAt(i) == '.') || (text.charAt(i) == '/') || (text.charAt(i) == '@')) && (i < text.length() - 1) && (text.charAt(i + 1) != '?') && (text.charAt(i + 1) != '!') && (text.charAt(i + 1) != ':'))
      {
        breakType = 1;
        lastBreak = i;
      }
        
      lineWidth += owner.charWidth(text.charAt(i));
      if (text.charAt(i) == '\n')
      {
        breakType = 0;
        lastBreak = i;
        // A newline forces a break at once and is dropped, as a space is.
        lineWidth = w + 1;
      }
        
      // Example with 6-pixel glyphs and w = 30: in "ab cdef", 'e' brings the width to 36, so "ab"
      // is emitted and scanning resumes at 'c'.
      if (lineWidth > w)
      {
        // With no break point since the line began, the line is cut before the character that
        // overflows it, or after it when it is the line's first.
        if (lastBreak < newLine)
        {
          breakType = 1;
          lastBreak = Math.max(i - 1, newLine);
        }

        if (breakType != 0)
        {
          lastBreak++;
        }
      
        String line = text.substring(newLine, lastBreak);
        if ((line.length() > 0) && (line.charAt(line.length() - 1) == '\r'))
        {
          line = line.substring(0, line.length() - 1);
        }
      
        lines.addElement(line);
        if (breakType != 0)
        {
          newLine = lastBreak;
        }
        else
        {
          newLine = lastBreak + 1;
        }
        
        // Scanning restarts at the new line's first character, so characters beyond the break
        // are measured again on the new line.
        i = newLine - 1;
        lineWidth = 0;
        breakType = 0;
        lastBreak = -1;
      }
                
      i++;
    }

    // Whatever follows the last break becomes the final line, which can be empty.
    lines.addElement(text.substring(newLine, text.length()));
    String[] lineArray = new String[lines.size()];
    for (i = 0; i < lines.size(); i++)
    {
      lineArray[i] = lines.elementAt(i);
    }
    
    this.lines = lineArray;
    lineHeight = owner.getFontHeight();
    // A box shorter than one line shows no lines.
    visibleLines = Math.min(h / lineHeight, this.lines.length);
    lineX = new int[this.lines.length];
    if ((style & 2) != 0)
    {
      // The shift binds after the subtraction: h = 100 with three 16-pixel lines gives (100 - 48)
      // >> 1 = 26.
      topOffset = h - (visibleLines * lineHeight) >> 1;
    }
    else if ((style & 0x20) != 0)
    {
      // topOffset starts at 0, so the block ends at originY and sits above it.
      topOffset = (topOffset -= visibleLines * lineHeight);
    }
    
    for (i = 0; i < this.lines.length; i++)
    {
      if ((style & 1) != 0)
      {
        // Bit 1 centres each line and bit 8 right-aligns it; otherwise its x offset stays 0.
        lineX[i] = (w - owner.stringWidth(this.lines[i]) >> 1);
      }
      else if ((style & 8) != 0)
      {
        lineX[i] = (w - owner.stringWidth(this.lines[i]));
      }
    }
    
    GameScene.getInstance().charBuffer = null;
  }

  public final void draw(Graphics g)
  {
    drawWithArrows(g, null, null);
  }

  public final void drawWithArrows(Graphics g, Sprite up, Sprite down)
  {
    owner.setFont(font);
    for (int i = scrollOffset; i < visibleLines + scrollOffset; i++)
    {
      owner.drawString(g, lines[i], originX + lineX[i], originY + topOffset + (i - scrollOffset) * lineHeight, 0);
    }
    
    if ((scrollOffset > 0) && (up != null))
    {
      up.draw(g, originX + width / 2, originY, 0);
    }
    
    if ((scrollOffset + visibleLines < lines.length) && (down != null))
    {
      down.draw(g, originX + width / 2, originY + height, 0);
    }
  }

  public final void scroll(int dir)
  {
    // Direction 1 moves up and 2 moves down, clamped to the lines; other values do nothing.
    if ((dir == 1) && (scrollOffset > 0))
    {
      scrollOffset--;
    }

    if ((dir == 2) && (scrollOffset + visibleLines < lines.length))
    {
      scrollOffset++;
    }
  }
}
