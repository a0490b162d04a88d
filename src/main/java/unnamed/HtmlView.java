/*
 * Shows an HTML page on the shared main canvas, with a title bar, an icon and two soft keys, and
 * passes user actions to the widget script. applyAttribute keeps the title-bar text and colors.
 * Setting "data" wraps bare content in an html skeleton and renders it, and becoming visible binds
 * the canvas and command menu to this view. render copies the state into the canvas and command
 * menu and displays it. commandAction and onAction dispatch soft keys and menu actions, close
 * undoes the binding and returns to the app screen, and the icon loads asynchronously and arrives
 * through handle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class HtmlView extends Element implements CommandListener, Callback, ElementListener
{
   // === fields ===
   public Image icon = null;
   public String title = null ;
   public String html ="<html><body>Need a text!</body></html>";
   public String rightInfo = null;
   public String nextLink = null;
   public String prevLink = null;
   public int bgGradient = 0xFFFFFFFF;
   public int titleFontColor = 0xFFFFFF;
   public int titleBgColor = 0xFF;
   public int titleBgGradient = 0xFF;

   // === constructor ===
   public HtmlView()
   {
      // Starts hidden; the view is shown through the "visible" attribute.
      super.visible = false;
   }

   // === setters ===
   public boolean applyAttribute(String name, Object val)
   {
      // Null becomes an empty string for the text attributes; "data" reads val directly.
      String newVal = ((val != null) ? val.toString() : "");

      // Closing sets visible itself and returns before the parent sees the attribute.
      if (name.equals("visible") && newVal.equals("false"))
      {
         close();
         return true;
      }
      else if (name.equals("data"))
      {
         html = (String)val;
         html = WidgetScript.decodeEntities(html);

         StringBuffer codeBuf = new StringBuffer();

         // The check ignores case. Bare content is wrapped: with bgColor 0xFF0000 and the default
         // bgGradient, "<p>Hi</p>" becomes a body with bgcolor=#ff0000 and bggradient=#ffffffff,
         // followed by the title and then the content. toHexString adds no zero padding.
         if (!html.toLowerCase().startsWith("<html>"))
         {
            codeBuf.append("<html><body bgcolor=#" + Integer.toHexString(bgColor) + " bggradient=#" + Integer.toHexString(bgGradient) + ">");
            codeBuf.append("<title>" + title + "</title><ul>");
            codeBuf.append(html);
            codeBuf.append("</body></html>");
         }
         else
         {
            codeBuf.append(html);
         }

         html = codeBuf.toString();
         // Renders only while visible; otherwise the new html waits for the next render.
         render(true, true);
      }
      else if (name.equals("next"))
      {
         nextLink = newVal;
      }
      else if (name.equals("prev"))
      {
         prevLink = newVal;
      }
      else if (name.equals("ico"))
      {
         // A null icon clears it, repainting only if one was shown. Otherwise the image arrives
         // later through handle, and relative paths are resolved against basePath.
         if (val == null)
         {
            if (icon != null)
               repaintArea();
            icon = null;
         }
         else
            // We load the icon
            CachedResource.load(((!newVal.startsWith("http://") && !newVal.startsWith("https://")) ? context.basePath : "") + newVal, false).addListener(this);

         return true;
      }
      else if (name.equals("title"))
      {
         title = newVal;
      }
      else if (name.equals("rightInfo"))
      {
         rightInfo = newVal;
      }
      else if (name.equals("titleBgColor"))
      {
         titleBgColor = AppUtil.parseHexColor(newVal);
      }
      else if (name.equals("titleBgGradient"))
      {
         titleBgGradient = AppUtil.parseHexColor(newVal);
      }
      else if (name.equals("titleFontColor"))
      {
         titleFontColor = AppUtil.parseHexColor(newVal);
      }
      else if (name.equals("bgcolor") || name.equals("bgColor"))
      {
         bgColor = AppUtil.parseHexColor(newVal);
      }
      else if (name.equals("bggradient") || name.equals("bgGradient"))
      {
         bgGradient = AppUtil.parseHexColor(newVal);
      }

      // Every attribute that reaches this point, handled above or not, is also stored by the
      // parent.
      super.applyAttribute(name, val);

      // Binding happens only for a "visible" attribute that leaves the view visible while the
      // layout flag is set; RssFeedWidget instances skip it.
      if (!(this instanceof RssFeedWidget))
      {
         App app = context.canvas;

         if (MainCanvas.needsLayout && name.equals("visible") && visible)
         {
            app.mainCanvas.setCommandListener(this);
            app.mainCanvas.setListener(this);

            // We bind the command menu to ourselves as this is the
            // class handling its actions
            CommandMenu.bind(this);
            render(true, true);
         }
      }

      return true;
   }

   private void render(boolean renewCommands, boolean newHtml)
   {
      if (visible)
      {
         App app = context.canvas;
         app.mainCanvas.icon = icon;
         app.mainCanvas.title = title;
         app.mainCanvas.rightLabel = rightInfo;
         app.mainCanvas.bottomColor = titleBgColor;
         app.mainCanvas.topColor = titleBgGradient;
         app.mainCanvas.titleColor = titleFontColor;
         // The canvas gets no next or prev links; the values from "next" and "prev" stay in this
         // object.
         app.mainCanvas.nextLink = null;
         app.mainCanvas.prevLink = null;
         app.mainCanvas.softKeysEnabled = false;
         app.mainCanvas.layout(Config.defaultLayout);
         app.commandMenu.setContent(null, html, newHtml);

         // With renewCommands, both soft keys are replaced. An active command menu supplies its
         // primary and secondary commands; otherwise only a localized Cancel-type command goes on
         // the right.
         if (renewCommands)
         {
            app.mainCanvas.removeMenuCommand(app.leftCommand);
            app.mainCanvas.removeMenuCommand(app.rightCommand);
            app.leftCommand = null;
            app.rightCommand = null;
            if (app.commandMenu.active)
            {
               app.leftCommand = app.commandMenu.primary;
               app.rightCommand = app.commandMenu.secondary;
            }
            else
            {
               app.leftCommand = null;
               app.rightCommand = new MenuItem(Localizer.getLine(2), Command.CANCEL, 1);
            }
            if (app.leftCommand != null)
               app.mainCanvas.addMenuCommand(app.leftCommand);
            if (app.rightCommand != null)
               app.mainCanvas.addMenuCommand(app.rightCommand);
         }
         app.needsRepaint = true;
         MainCanvas.focusedElement = this;
         app.mainCanvas.repaint();
         app.showDisplayable(app.mainCanvas);
      }
   }

   // === commands ===
   public void commandAction(Command c, Displayable d)
   {
      App app = context.canvas;

      if (app.commandMenu.active)
      {
         // A soft key whose menu text is "exit" closes the page. Any other text is sent to onAction
         // as an action of type 0 with that text.
         if (c == app.leftCommand && app.commandMenu.leftText.equals("exit") ||
             c == app.rightCommand && app.commandMenu.rightText.equals("exit"))
         {
            close();
         }
         else
         {
            Action act = new Action();
            act.setAll(0, (c == app.leftCommand) ? app.commandMenu.leftText : app.commandMenu.rightText, 0);
            onAction(act);
         }
      }
      else
      {
         // Without an active command menu, the left key runs the selected entry of
         // CommandMenu.actions, and any other command closes the view.
         if (c == app.leftCommand)
         {
            onAction((Action)CommandMenu.actions.elementAt(CommandMenu.selectedIndex));
         }
         else // exit
         {
            close();
         }
      }
   }

   private void close()
   {
      // Undoes render and the visible binding: the soft keys are removed, the menu is cleared and
      // the canvas released, then the app screen is shown in mode 0 and refreshed.
      visible = false;
      App app = context.canvas;
      app.mainCanvas.removeMenuCommand(app.leftCommand);
      app.mainCanvas.removeMenuCommand(app.rightCommand);
      app.leftCommand = null;
      app.rightCommand = null;
      app.commandMenu.clear();
      app.mainCanvas.release();
      System.gc();
      MainCanvas.focusedElement = null;
      app.setBusy(false);
      app.showDisplayable(app);
      app.screenMode = 0;
      app.refreshScreen();
   }

   // === image ====
   public void handle(CachedResource resource)
   {
      try
      {
         resource.removeListener(this);
         icon = resource.acquireImage();
         resource.imageRefCount--;
         // While hidden, the icon is only stored; the next render passes it to the canvas.
         if (visible)
         {
            App app = context.canvas;
            app.mainCanvas.icon = icon;
         }
      }
      catch (Exception e)
      {
         // Failures are only logged; the icon keeps its earlier value if acquireImage throws.
         AppUtil.logMessage("Exception in HtmlElem.fileLoaded (...) while loading image " + resource.url + " : " + e);
      }
      catch (Throwable e)
      {
         AppUtil.logMessage("Throwable in HtmlElem.fileLoaded (...) while loading image " + resource.url + " : " + e);
      }
   }

   // === callback ===
   public void refresh()
   {
      // Re-renders with the same commands and without marking the html as new.
      render(false, false);
   }

   // === action ===
   public void onAction(Action act)
   {
      try
      {
         // Type 5 opens data as a platform request, 2 opens the "prefs" page, 3 refreshes the
         // context and re-renders, and 4 closes. Any other type sends data to onLinkPressed, and
         // exceptions are swallowed.
         if (act.type == 5)
         {
            AppUtil.openPlatformRequest((String)act.data);
         }
         else if (act.type == 2)
         {
            App app = context.canvas;
            app.openPage("prefs");
         }
         else if (act.type == 3)
         {
            context.fireRefresh();
            refresh();
         }
         else if (act.type == 4)
         {
            close();
         }
         else
         {
            // Soft-key text from commandAction arrives here as type 0, so it reaches onLinkPressed
            // as the link.
            String link = (String)act.data;

            Vector params = new Vector();
            params.addElement(link);

            context.eventDispatcher.callScript("onLinkPressed", params);
         }
      }
      catch (Exception e)
      {
      }
   }
}
