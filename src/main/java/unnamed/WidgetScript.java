/*
 * Connects a script interpreter to a widget page. It resolves and assigns dotted names against its
 * own variable table, the page, the page's named children, other pages found through the canvas,
 * interpreter objects and a system scope, and it implements the built-in functions scripts call.
 * fetchURL, fetchURLSecure and saveSettings register this object as a listener on a
 * CachedResource; when that resource finishes, handle lowers the page's spinner count and passes
 * tag, body and response code to the script function onUrlFetched. Confirm dialogs come back
 * through commandAction, which calls onConfirmation. The system scope is static, built by the
 * first constructor and shared by every instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class WidgetScript extends ScriptRunner implements Callback, CommandListener{
	/**
	 * Source of the integer tags returned by the request functions; onUrlFetched later receives
	 * the same tag, so scripts can match a response to its request.
	 */
	private int requestCounter = 0;	
	public WidgetPage widget;
	/**
	 * Variables kept outside the interpreter: Vector values stored by setVar, and values that
	 * getVar and resolve check by their full name.
	 */
	public Hashtable variables = new Hashtable();
	public int color = 0;
	/**
	 * Returned by getVar for the name "sys" and read by resolve for "sys." names; it is created
	 * only while it is still null.
	 */
	public static Element systemScope = null;
	public WidgetScript(WidgetPage outer){
		widget = outer;
		if(systemScope == null){
			systemScope = new Element(){
				// Byte counters are read live from CachedResource on every access; any other key
				// comes from the attribute table.
				public Object getAttr(String key){
					if(key.equals("bytesSent"))
						return new Integer(CachedResource.bytesSent);
					else if(key.equals("bytesReceived"))
						return new Integer(CachedResource.bytesReceived);
					// Reads the table directly, because calling getAttr here would re-enter this
					// same override.
					return systemScope.attributes.get(key);
				}
			};			
			// Default device values for "sys." reads; in this class only assign with "sys.dbg"
			// writes to the scope afterwards.
			systemScope.applyAttribute("strength", new Integer(4));
			systemScope.applyAttribute("networkAvail", new Integer(1));
			systemScope.applyAttribute("battery", new Integer(100));
			systemScope.applyAttribute("network", "Operator");
			systemScope.applyAttribute("imei", "unknow");
			systemScope.applyAttribute("imsi", "unknow");
			systemScope.applyAttribute("mcc", new Integer(0));
			systemScope.applyAttribute("nmc", new Integer(0));
			systemScope.applyAttribute("avail", new Integer(0));
			systemScope.applyAttribute("server", App.serverUrl);

		}
	}
	/**
	 * Lookup order: "global.page.attr" reads from a page found by the canvas, "sys.x" reads the
	 * system scope, and "obj.x" reads from an interpreter object that is an Element. Then come the
	 * variable table by full id, "this", "document" or the page's own name, and named children.
	 * Example: "title.text" with a child named title returns that child's "text" attribute.
	 */
	public Object resolve(String id){
		String parent = id;
		String attr = null;
		int dotIndex = id.indexOf('.');
		if(dotIndex!=-1){
			parent = id.substring(0,dotIndex);
			attr = id.substring(dotIndex+1);
			if(parent.equals("global")){
				Container container;
				// Only the first dot after "global." separates page from attribute, so
				// "global.news.item.x" asks page "news" for "item.x". With no further dot, parent
				// stays "global" and the remainder is the attribute.
				int nextDot = attr.indexOf('.');
				if(nextDot!=-1){
					parent = attr.substring(0,nextDot);
					attr = attr.substring(nextDot+1);
				}
				// When no page matches, control falls through to the later lookups, with parent
				// now holding the page name.
				container = widget.canvas.findContainer(parent);				
				if(container != null){
					return container.getAttr(attr);
				}
			}else if(parent.equals("sys")){
				if(attr.equals("bytesSent")){
					// Each read of a counter also stores its value in the canvas settings under
					// the same key.
					widget.canvas.settings.putInt(attr, CachedResource.bytesSent);
					return new Integer(CachedResource.bytesSent);
				}else if(attr.equals("bytesReceived")){
					widget.canvas.settings.putInt(attr, CachedResource.bytesReceived);
					return new Integer(CachedResource.bytesReceived);
				}
				return systemScope.getAttr(attr);
			}
			else{
				// Lookup errors are ignored so that the name still goes through the later lookups.
				try{
					Object var = super.interpreter.getObject(parent);
					if(var != null && var instanceof Element){
						return ((Element)var).getAttr(attr);
					}
				}catch(Exception ex){
					
				}
			}
		}
		
		// Reached by undotted ids and by dotted ids whose earlier branch returned nothing; the key
		// is the whole id, dots included.
		Object var = variables.get(id);
		if(var != null)
			return var;
		
		if(parent.equals("this") || parent.equals("document") || (widget.name != null && widget.name.equals(parent))){
			if(attr == null)
				return widget;
			return widget.getAttr(attr);
		}
		// The first child with a matching name wins.
		Enumeration en = widget.children.elements();
		while(en.hasMoreElements()){
			Element wi = (Element)en.nextElement();
			if(wi.name != null && wi.name.equals(parent)){				
				if(attr == null)
					return wi;
				return wi.getAttr(attr);
			}
		}
		
		// Callers get this string, not null, when no source matched.
		return "null_error";
	}
	/**
	 * Routes like resolve: global page attribute, "sys.dbg", interpreter Element, the page itself,
	 * a named child, and finally an interpreter variable. A "sys." name other than dbg is not
	 * stored in the system scope; it continues to the child and interpreter steps.
	 */
	public void assign(String id, Object obj){		
		String parent = id;
		String child = null;
		int dotIndex = id.indexOf('.');		
		if(dotIndex!=-1){			
			parent = id.substring(0,dotIndex);	
			child = id.substring(dotIndex+1);
			if(parent.equals("global")){				
				WidgetPage container;
				int nextDot = child.indexOf('.');
				if(nextDot!=-1){
					parent = child.substring(0,nextDot);
					child = child.substring(nextDot+1);
				}
				// Unlike resolve, this returns even when no page is found, so the value is
				// dropped.
				container = widget.canvas.findContainer(parent);
				if(container!=null)					
					container.applyAttribute(child, obj);
				return;
			}
			else if(parent.equals("sys")){
				if(child.equals("dbg")){
					// The value is converted to int for the platform level and also kept in the
					// system scope.
					AppUtil.platformLevel = Element.toInt(obj);
					systemScope.applyAttribute(child,obj);
					return;
				}
			}else{
				// No try block here, so exceptions from getObject reach the caller.
				Object var = super.interpreter.getObject(parent);
				if(var != null && var instanceof Element){
					((Element)var).applyAttribute(child, obj);
					return;
				}
			}
		}

		// Needs an attribute part; a bare "this" goes on to the child and interpreter steps.
		if((parent.equals("this")|| (widget.name != null && widget.name.equals(parent))) && child!=null){
			widget.applyAttribute(child, obj);
			return;
		}
		Enumeration en = widget.children.elements();
		while(en.hasMoreElements()){
			Element wi = (Element)en.nextElement();
			if(wi.name != null && wi.name.equals(parent)){		
				if(child == null){
					// A bare child name replaces that child in the page's children, so obj must be
					// an Element or the cast fails.
					widget.children.setElementAt((Element)obj, widget.children.indexOf(wi));
				}else{
					wi.applyAttribute(child, obj);
				}
					
				return;
			}
		}
		// Interpreter errors are swallowed, so an assignment nothing accepts has no effect.
		try{
			super.interpreter.setValue(id, obj);
		}catch(ScriptException ex){
			
		}
	}

	public Object selectXml(String content,String selector){
		KXmlParser xml = new KXmlParser();
		int curPos = 0;
		// Counts tags seen where the selector has a '['; it is never reset. For two b children of
		// a, "/a/b[2]" first builds /a/b[1], which is skipped, and then /a/b[2], which matches.
		int array_idx = 0;
		String path = "";
		boolean fetchContent = false;
		boolean run = true;
		String curContent = "";
		Element match = null;
		Element elem = null;
		Vector result = new Vector();
		try{
			xml.setInput(new ByteArrayInputStream(content.getBytes("UTF-8")), null);			
			while(run){
				int type = xml.next();
				String evtName = xml.getName();
				switch (type) {
					case XmlPullParser.END_DOCUMENT:
						return result;
					case XmlPullParser.START_TAG:
						String lastPath = path;

						path += "/" + evtName;						
						if(selector.length() > path.length()	&& 
							(selector.charAt(path.length())) == '['){
							array_idx++;
							path +="["+array_idx+"]";
						}
						// curPos of 0 means the parser is not inside a skipped subtree.
						if(curPos == 0 && selector.startsWith(path)){
							if(selector.equals(path)){
								fetchContent = true;
								elem = new Element();
								for(int i = 0;i < xml.getAttributeCount(); i++){
									String name = xml.getAttributeName(i);
									String value = xml.getAttributeValue(i);
									elem.applyAttribute(name,value);
								}															
								curContent = "";
								match = elem;
								result.addElement(match);
							}else if(selector.charAt(path.length()+1) == '@'){								
								for(int i = 0;i < xml.getAttributeCount(); i++){
									String name = xml.getAttributeName(i);
									String value = xml.getAttributeValue(i);
									if(selector.equals(path +"/@"+name)){
										result.addElement(value);
									}
								}									
							}
							
						}else{
							// Restores the path and enters a skipped subtree; curPos counts its
							// open tags so their end tags can be matched.
							path = lastPath;
							curPos++;
						}
						break;
					case XmlPullParser.END_TAG:
						// Inside a skipped subtree only the depth drops; otherwise the last
						// segment, with any "[n]", is removed.
						if(curPos > 0){
							curPos--;
						}else{
							path = path.substring(0, path.lastIndexOf('/'));
						}
						// a nested element's end leaves the path at the match; the match's own end takes it off
						if(fetchContent && !path.equals(selector)){
							fetchContent = false;
							match.applyAttribute("data", curContent);
						}
						break;						
					case XmlPullParser.TEXT:
						if(fetchContent){
							// Text of elements nested in the match is included, since fetchContent
							// stays set until the match itself closes.
							curContent += xml.getText();
						}
						break;										
				}
			}
		}catch(Exception ex){
			;
		}
		// After a parse error, the matches collected so far are returned.
		return result;
	}
	/**
	 * Replaces each "%XY" with the single character whose hex code is XY, so "a%20b" becomes "a
	 * b". '+' is left as it is, and multi-byte sequences are not combined.
	 */
	public static String urlDecode (String s) {
	    if (s.indexOf('%') == -1) {
	        return s;
	    }

	    StringBuffer out = new StringBuffer();
	    int begin = 0;
	    int end;
	    do{
		    end = s.indexOf('%',begin);
		    if(end == -1){
		    	out.append(s.substring(begin));
		    	break;
		    }
	        out.append(s.substring(begin, end));
	        out.append((char) Integer.parseInt(s.substring(end+1, end+3), 16));
	        begin = end+3;

	    }while(end != -1);
	    return out.toString();
	}
	/**
	 * Replaces the recognised entities; an unrecognised one is removed. An '&' with no ';' within
	 * the next nine characters stays literal. Decoding is single-pass: "&amp;lt;" becomes "&lt;".
	 */
	public static String decodeEntities(String s){
		if (s.indexOf('&') == -1) {
	        return s;
	    }
	    StringBuffer out = new StringBuffer();
	    int begin = 0;
	    int end;
	    do{
		    end = s.indexOf('&',begin);
		    if(end == -1){
		    	out.append(s.substring(begin));
		    	break;
		    }
	        out.append(s.substring(begin, end));
	        int semicolon = s.indexOf(';', end);
	        // The 10-character limit keeps a stray '&' from swallowing text up to a distant ';'.
	        if(semicolon == -1 || ( (semicolon - end) >= 10)){
	        	out.append("&");
	        	begin = end+1;
	        	continue;
	        }
	        String code = s.substring(end,semicolon);
	        String res = "";
	        // Matching is by prefix, so "&ampx;" also yields "&".
	        if(code.startsWith("&amp")) res = "&";
	        if(code.startsWith("&#39")) res = "'";
	        if(code.startsWith("&lt")) res = "<";
	        if(code.startsWith("&quot")) res = "\"";
	        if(code.startsWith("&gt")) res = ">";
	        if(code.startsWith("&hellip")) res = "...";
	        out.append(res);
	        begin = semicolon+1;

	    }while(end != -1);
	    return out.toString();
	}
		
	/**
	 * Dispatches built-ins by name, and names not matched go to ScriptRunner. Action-only
	 * functions fall through to return Integer 0. Arguments are cast to the expected types, so a
	 * wrong type raises ClassCastException and a missing argument raises
	 * ArrayIndexOutOfBoundsException.
	 */
	public Object callFunction(String name, Vector argv) throws ScriptException{
			String param = "";
			if(name.equals("platformRequest")){
				AppUtil.openPlatformRequest((String)argv.elementAt(0));
			}else if(name.equals("strlen")){
				return new Integer(((String)argv.elementAt(0)).length());
			}else if(name.equals("refresh")){
				widget.canvas.reload();
			}else if(name.equals("close")){
				widget.canvas.shutdown(true);
			}else if(name.equals("showInfo")){
				widget.canvas.openPage("prefs");
			}else if(name.equals("synchronize")){
				widget.canvas.synchronize(false,false);
			}else if(name.equals("getexp")){
				// Uses splitAll on a pattern with one '*'; an optional third argument picks one
				// piece from the result.
				Object obj = splitAll((String)argv.elementAt(0),(String)argv.elementAt(1));
				if(argv.size() > 2){
					Integer pos = (Integer)argv.elementAt(2);
					obj = ((Vector)obj).elementAt(pos);
				}
				return obj;
			}else if(name.equals("elemAt")){
				return ((Vector)argv.elementAt(0)).elementAt((Integer)argv.elementAt(1));
			}else if(name.equals("arrayLen")){
				Vector v = (Vector)argv.elementAt(0);
				return new Integer(v.size());
			}else if(name.equals("evaluate")){
				// Assigns the second argument to the name in the first through setVar, so Vectors
				// land in the variable table.
				setVar((String)argv.elementAt(0),null,argv.elementAt(1));
			}else if((name.equals("evaluate2")) || name.equals("eval")){
				super.interpreter.addSource((String)argv.elementAt(0));
			}else if(name.equals("mod")){
				return new Integer(Element.toInt(argv.elementAt(0)) % Element.toInt(argv.elementAt(1)));
			}else if(name.equals("toint")){
				return Element.toInteger(argv.elementAt(0));
			}else if(name.equals("tostring")){
				return argv.elementAt(0).toString();
			}else if(name.equals("createArray")|| name.equals("Array")){
				return new Vector();
			}else if(name.equals("showTips")){
				widget.canvas.showTips(Localizer.translate((String)argv.elementAt(0)));
			}else if(name.equals("count")){
				return new Integer(((Vector)argv.elementAt(0)).size());
			}else if(name.equals("isnull")){
				// Returns 1 only for a null first argument; anything else reaches the final return
				// of 0.
				if(argv.size() >= 1){
					if(argv.elementAt(0) == null){;
					return new Integer((argv.elementAt(0) == null) ? 1:0);
					}
				}
			}else if(name.equals("dump")){
				// no-op
			}else if(name.equals("indexof")){
				int pos = 0;
				// An optional third argument is the start index of the search.
				if(argv.size() > 2){
					pos = ((Integer)argv.elementAt(2)).intValue();
				}
				return new Integer(((String)argv.elementAt(0)).indexOf(
						(String)argv.elementAt(1), pos));
			}else if(name.equals("substr")){
				if(argv.size() >= 3){
					return ((String)argv.elementAt(0)).substring(
							((Integer)argv.elementAt(1)).intValue(),
							((Integer)argv.elementAt(2)).intValue());
				}else{
					return ((String)argv.elementAt(0)).substring(
							((Integer)argv.elementAt(1)).intValue());
				}
			}else if(name.equals("lowerCase")){
				return ((String)argv.elementAt(0)).toLowerCase();
			}else if(name.equals("upperCase")){
				return ((String)argv.elementAt(0)).toUpperCase();				
			}else if(name.equals("trim")){
				return ((String)argv.elementAt(0)).trim();
			}else if(name.equals("displayAbout")){
				widget.canvas.showAbout();
			}else if(name.equals("resetDataCounter")){
				widget.canvas.resetCounter();
			}
				else if(name.equals("startWith")){
					String context = "";
					String subS = "";
					if(argv.size() >= 2){
						context = (String)argv.elementAt(0);
						subS = (String)argv.elementAt(1);
					}
					// Returns the strings "true" or "false"; with fewer than two arguments, both
					// strings are empty and the result is "true".
					return context.startsWith(subS) ? "true":"false";
				}else if(name.equals("strWidth")){
					TextItem txtElement = (TextItem)argv.elementAt(0);
					String str = (String)argv.elementAt(1);
					return new Integer(txtElement.getTextWidth(str));
				}else if(name.equals("getFontHeight")){
					String id = (String)argv.elementAt(0);					
					TextItem txtElement = (TextItem)widget.findChild(id);
					// The height is returned as a string, like the baseline below.
					return ""+txtElement.getLineHeight();					
				}else if(name.equals("getBaseLine")){
					String id = (String)argv.elementAt(0);					
					TextItem txtElement = (TextItem)widget.findChild(id);
					return ""+txtElement.getBaseline();
				}else if(name.equals("getListLabel")){
					// Maps a displayed option text back to its label. The first argument is
					// "container.field", the second the text; the label of the first option whose
					// text equals it is returned, or else the text unchanged.
					if(argv.size() < 2)
						return "";
					String fieldId = (String)argv.elementAt(0);
					int pos = fieldId.indexOf(".");
					if(pos == -1)
						return "";
					String value = (String)argv.elementAt(1);
					Element container = widget.findChild(fieldId.substring(0,pos));
					fieldId = fieldId.substring(pos+1);
					if(container == null)
						return value;
					
					FormField field = (FormField)((TextBoxElement)container).findChild(fieldId);
					if(field == null || field.options == null)
						return value;
					Enumeration en = field.options.elements();					
					String res = null;
					while(en.hasMoreElements()){
						String v = (String)en.nextElement();
						if(field.getOptionText(field.labelOf(v)).equals(value)){
							res = field.labelOf(v);
							break;
						}						
					}
					if(res != null){
						return res;
					}
					return value;
					
				}else if(name.equals("explode")){
					String sep = ",";
					if(argv.size() > 1)
						sep = (String)argv.elementAt(1);
					return AppUtil.splitString((String)argv.elementAt(0), sep);
				}
				else if(name.equals("fetchURL") || name.equals("XMLHttpRequest")){
					// The post body and callback name are read only when at least three arguments
					// are given; the fourth is a user name.
					String url = (String)argv.elementAt(0);
					String post = null;
					String onResponse = null;
					if(argv.size() >= 3){
						post = (String)argv.elementAt(1);	
						onResponse = (String)argv.elementAt(2);						
					}
					String username = null;
					if(argv.size() >= 4){
						username = (String)argv.elementAt(3);
					}
					CachedResource resource = CachedResource.loadEntry(url, post, username,onResponse,null,false,true,false);
					
					// A resource with useCount of at most 1 gets a fresh tag. A reused one keeps
					// its old tag and, if it had finished, is set to reload, so repeated calls for
					// one URL return the same tag.
					if(resource.useCount <= 1){
						resource.tag = new Integer(this.requestCounter ++);
					}else if(resource.state == CachedResource.S_LOADED ||
							resource.state == CachedResource.S_ERROR ||
							resource.state == CachedResource.S_FAILED ||
							resource.state == CachedResource.S_EMPTY){
						resource.state = CachedResource.S_RELOAD;						
					}
					// The spinner count rises only when addListener reports an addition; handle
					// lowers it once per completion.
					if(resource.addListener(this)){
						widget.loadingSpinner ++;
					}
					return resource.tag;
				}else if(name.equals("fetchURLSecure")){
					String url = (String)argv.elementAt(0);					
					// User id, URL-encoded user name and password, and widget id are appended as
					// query parameters.
					CachedResource resource = CachedResource.loadCached(url+
							"?userId="+ widget.canvas.userId+
							"&username="+AppUtil.urlEncode(widget.canvas.userName)+
							"&password="+AppUtil.urlEncode(widget.canvas.password)+
							"&wid="+widget.widgetId);
					if(resource.useCount <= 1){
						resource.tag = new Integer(this.requestCounter ++);
					}else{
						// Unlike fetchURL, a reused resource is set to reload whatever its state.
						resource.state = CachedResource.S_RELOAD;						
					}					
					if(resource.addListener(this)){
						widget.loadingSpinner ++;
					}
					return resource.tag;
				}else if(name.equals("setColor")){
					color = ((Integer) argv.elementAt(0)).intValue();
				}else if(name.equals("getHeight")){
					return new Integer(widget.canvas.height);
				}else if(name.equals("getWidth")){
					return new Integer(widget.canvas.width);			
				}
				else if(name.equals("time")){
					return Calendar.getInstance().getTime().toString();
				}else if(name.equals("urlchange")){
					return AppUtil.urlEncode((String) argv.elementAt(0));
				}
				else if(name.equals("smsSend")){
					if(argv.size()==2){
			            String phone = (String)argv.elementAt(0);
			            String msg = (String)argv.elementAt(1);
			            MessageConnection smsconn = null;
			            try {
			                smsconn = (MessageConnection)Connector.open("sms://" + phone);
			                TextMessage textmessage = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
			                textmessage.setPayloadText(msg);
			                smsconn.send(textmessage); // the message is sent!

			            } catch (InterruptedIOException ie) {
			            } catch (IOException ioe){
			            } finally {
			                try { if (smsconn != null) smsconn.close(); } catch (IOException ioe) {}
			            }
					}
				}else if(name.equals("repaint")){
					widget.repaintArea();
				}else if(name.equals("repaintFull")){
					widget.canvas.repaint();				
				}else if(name.equals("xml_evaluate")){
					String query = (String)argv.elementAt(1);
					Object obj = selectXml((String)argv.elementAt(0),query);					
					if(argv.size() > 2){
						Integer pos = (Integer)argv.elementAt(2);
						obj = ((Vector)obj).elementAt(pos);
					}
					return obj;
				}				
				else if(name.equals("decode_entities")){
					return decodeEntities((String)argv.elementAt(0));
				}
				else if(name.equals("replaceAll")){
					if(argv.size()>2){
						return AppUtil.replaceAll( (String) argv.elementAt(0), (String)argv.elementAt(1),(String)argv.elementAt(2) );
					}else{
						return (String)argv.elementAt(0);
					}
				}else if(name.equals("println")){
					for(int i = 0; i < argv.size(); i++){
						param+= argv.elementAt(i);
					}
					System.out.println(param);
					if(AppUtil.debugEnabled){
						AppUtil.logError(param);
						AppUtil.logError("\n");
					}
				}else if(name.equals("print")){
					for(int i = 0; i < argv.size(); i++){
						param+= argv.elementAt(i);
					}					
					System.out.print(param);
					if(AppUtil.debugEnabled){
						AppUtil.logError(param);
					}
				}else if(name.equals("vibrate")){		
					int duration = Element.toInt(argv.elementAt(0));
					widget.canvas.getDisplay().vibrate(duration);
				}else if(name.equals("flashBacklight")){		
					int duration = Element.toInt(argv.elementAt(0));
					widget.canvas.getDisplay().flashBacklight(duration);
				}else if(name.equals("showView")){
					if(argv.size() > 0){						
						String screen_name = (String)argv.elementAt(0);						
						widget.canvas.openPage(screen_name);
					}					
				}else if(name.equals("createWidget")){	
					// Entities are decoded before parsing. Content without the word "background"
					// is placed at the canvas's next y position, stores its state, and replaces
					// the whole widget list; any other content only refreshes the view.
					String content = decodeEntities((String)argv.elementAt(0));
					
					ByteArrayInputStream buf = new ByteArrayInputStream(content.trim().getBytes());
					Element w = widget.canvas.root.parseXmlInto(null, buf,true);
					if(w != null){
						WidgetPage container = (WidgetPage)w;
						if(content.indexOf("background") == -1){
							container.applyAttribute("y",  Integer.toString(widget.canvas.nextY()));
							container.storeState();
							widget.canvas.widgetList.removeAllElements();
							widget.canvas.addWidget(container);
						}						
						widget.canvas.refreshView();
					}
				}else if(name.equals("deleteWidget")){
					String id = ((String) argv.elementAt(0)).trim();
					// The trimmed argument is converted to an int and used as the position passed
					// to widgetAt.
					int widgetId = Element.toInt(id);
					if(widget.canvas.removeWidget(widget.canvas.widgetAt(widgetId))){
						widget.canvas.refreshView();
					}
				}else if(name.equals("saveSettings")){
					StringBuffer buf = new StringBuffer();
					// Serialises the whole canvas root as XML and posts it with the user's
					// credentials; unlike fetchURL, the tag is always new.
					widget.canvas.root.toXml(buf);
					CachedResource resource = CachedResource.loadPost( widget.canvas.serverUrl +
							"/m/user/saveSettings?userId=" + widget.canvas.userId +
							"&userName=" + AppUtil.urlEncode(widget.canvas.userName) +
							"&password=" + AppUtil.urlEncode(widget.canvas.password),
							buf.toString());
					
					if(resource.addListener(this)){
						widget.loadingSpinner ++;
					}
					resource.tag = new Integer(this.requestCounter++);
					return resource.tag;					
				}else if(name.equals("alert")){
					AppUtil.showAlert((String) argv.elementAt(0),widget.canvas);
				}else if(name.equals("confirm")){
					// The dialog's commands are delivered to commandAction.
					AppUtil.showCommandAlert(Localizer.translate((String) argv.elementAt(0)),widget.canvas).setCommandListener(this);
				}else if(name.equals("getPersonalValue")){
					String ar = argv.elementAt(0).toString();					
					if(ar.equals("userId")){
						return ""+widget.canvas.userId;
					}else if(ar.equals("userName")){
						return ""+widget.canvas.userName;
					}else if(ar.equals("password")){
						return ""+widget.canvas.password;
					}else if(ar.equals("widgetId")){
						return ""+widget.widgetId;						
					}
				}else if(name.equals("getLanguage")){
					return Localizer.language;				
				}else if(name.equals("getTranslation")){					
					return Localizer.translate(argv.elementAt(0).toString());
				}
				else if(name.equals("createObject")){
					try{
						// Loads the class name exactly as given; on failure it prints a message
						// and returns 0.
						return Class.forName((String)argv.elementAt(0)).newInstance();
					}catch(Exception ex){
						System.out.println("Cannot find class:"+argv.elementAt(0));
					}					
				}else{					
					return super.callFunction(name,argv);
				}			
			return new Integer(0);
		}
			
	/**
	 * With a position, returns that element of a Vector variable. "sys" and "global" map to the
	 * system scope and the canvas root. Otherwise the variable table is checked, then resolve.
	 */
	public Object getVar(String name,Object pos) throws ScriptException{
		
		if(pos != null){
			Integer p = (Integer)pos;
			return ((Vector)variables.get(name)).elementAt(p);
		}else if(name.equals("sys")){
			return systemScope;
		}
		else if(name.equals("global")){
			return widget.canvas.root;
		}
		Object ret = variables.get(name);
		if(ret == null){
			ret = resolve(name);
		}
		return ret;			
	}
	/**
	 * Collects every text between prefix and suffix around the single '*'. Example:
	 * "<b>1</b><b>2</b>" with "<b>*</b>" gives ["1","2"]. If there is no '*' or no match, the
	 * result is a single empty string.
	 */
	public Object splitAll(String context, String pattern){
		Vector res = new Vector();
		int star = pattern.indexOf('*');
		if(star != -1){
			String prefix = pattern.substring(0,star);
			String suffix = pattern.substring(star+1);
			int pos = context.indexOf(prefix);			
			while(pos != -1){
				int end = context.indexOf(suffix,pos+prefix.length());
				if(end == -1)
					break;

				res.addElement(context.substring(pos+prefix.length(),end));
				// The next search starts at the suffix, so matches don't overlap.
				pos = context.indexOf(prefix, end);
			}
		}
		if(res.size() == 0){				
			res.addElement("");
		}
		return res;
	}	
	public void commandAction(Command c, Displayable d) {
		// Brings the canvas back on screen before running the script; any command type other than
		// CANCEL counts as "ok".
		widget.canvas.getDisplay().setCurrent(widget.canvas);
		String param = "ok";
		if(c.getCommandType() == Command.CANCEL)
			param = "cancel";
		
		Vector v = new Vector();
		v.addElement(param);
		callScript("onConfirmation", v);		
	}
	public Object createObject(String className,Vector args){
		// Underscores become dots, so "a_B" loads "a.B"; a name with no dot gets a fixed plugin
		// package prefix. Returns null when loading fails.
		className = className.replace('_','.');
		if(className.indexOf('.') == -1){
			className = "com.brimelia.plugins."+className;
		}
		try{
			return Class.forName(className).newInstance();
		}catch(Exception ex){
			System.out.println("Cannot find class:"+className);
			return null;
		}
	}
	public void setVar(String name,Object pos,Object value){
		// An indexed write grows the Vector with setSize, so writing position 4 of a two-element
		// Vector leaves positions 2 and 3 null. The Vector must already exist in the table.
		if(pos != null){
			Integer p = (Integer)pos;
			Vector v = (Vector)variables.get(name);
			int position = p.intValue();
			if(v.size() < position + 1){
				v.setSize(position + 1);
			}
			v.setElementAt(value, p.intValue());
			return;
		}
		// Vectors go straight into the variable table, bypassing assign.
		if (value instanceof Vector) {
			variables.put(name, value);
			return;
		}	
		assign(name, value);
	}
	/**
	 * Called when a requested resource completes. A null body is passed as an empty string, and
	 * any exception is swallowed.
	 */
	public  void handle(CachedResource resource) {
		try{
			widget.loadingSpinner--;
			resource.removeListener(this);
			Vector v = new Vector();
			v.addElement(resource.tag);
			String s = resource.getString();
			if(s == null)
				s = "";
			v.addElement(s);
			v.addElement(new Integer(resource.responseCode));
			callScript("onUrlFetched", v);
		
		}catch(Exception ex){

		}
	}
	public Object callScript(String name, Vector args){
		try{							
			// Calls only a function the interpreter knows; an undefined name returns null without
			// marking the canvas busy.
			Object func = super.interpreter.getObject(name);
			if(func == null){
				return null;
			}
			widget.canvas.busy = true;
			return super.invokeFunction(name, args);
		}catch(NullPointerException ex){
			// Both failure kinds are logged with the arguments joined by commas, and null is
			// returned.
			AppUtil.logMessage("Call to " + name + "(" + AppUtil.joinWithComma(args) + ") failed :" + ex);

		}catch(ScriptException ex){
			AppUtil.logMessage("Call to " + name + "(" + AppUtil.joinWithComma(args) + ") failed :" + ex);
		}
		return null;
	}
}
