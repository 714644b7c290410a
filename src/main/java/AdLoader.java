/*
 * Builds a carousel of link pages and opens the one chosen. loadLinks splits a platform property
 * on "!.!" into link strings and appends any missing query parameters. buildMenu turns each
 * non-null link into a laid-out Form with caption, icon and description, and adds one exit page
 * and one back page. The static fields keep this menu between calls. run opens linkUrl and sets
 * selectedIndex to -1 when the launch fails.
 */
import javax.microedition.lcdui.Image;

public final class AdLoader implements Runnable
{
	public final void run()
	{
		// linkUrl must be set before run is called; a null or failed launch is only signalled
		// through selectedIndex.
		if ( !GameMidlet.launchUrl( linkUrl ) )
		{
			selectedIndex = -1;
		}
	}
	
	public static String[] loadLinks()
	{
		String temp = Platform.getProperty(5);
		// With no property the result is a single "none" entry, which is a placeholder and not a
		// URL.
		if (temp == null) return new String[]{"none"};
		
		// Counts segments: "a!.!b" gives 2 (match at 1, step to 4, no further match), while "a!.!"
		// gives 1 because the loop ends at the string length, so a trailing separator adds no
		// segment.
		int linkcount = 0;
		String sep = "!.!";
		for (int p=0; p<temp.length(); p += sep.length()) {
			linkcount++;
			p = temp.indexOf(sep,p);
			if (p == -1) break;
		}
		
		String check;
		int start,end;
		String result[] = new String[linkcount];
		start = 0;
		String prefix = Platform.getText(197);
		for (int i=0; i<linkcount; i++) {
			end = temp.indexOf(sep,start);
			if (end == -1) end = temp.length();
			// An empty segment, such as one between two adjacent separators, becomes "nolink"
			// rather than null.
			if (start < end) {
				check = temp.substring(start,end);
				if ("none".equals(check)) {
					// A null entry is skipped by buildMenu, so "none" removes a link from the menu
					// while keeping its index.
					result[i] = null;
				} else if ("nolink".equals(check)) {
					result[i] = "nolink";
				} else {
					// Each parameter is appended only when its key is absent, so links that
					// already carry aid, clk, car or lng keep their own values.
					if (check.indexOf("aid=") == -1) check += "&aid=YOUR_APP_ID";
					if (check.indexOf("clk=") == -1) check += "&clk=0";
					if (check.indexOf("car=") == -1) check += "&car="+Platform.getProperty(2);
					if (check.indexOf("lng") == -1) check += "&lng="+prefix;
					result[i] = check;
				}
			}
			else result[i] = "nolink";
			// Steps past the separator; for the last segment end is the string length, and start
			// is not read again.
			start = end + sep.length();
		}
		return result;
	}
	
	public static void buildMenu(int captions[], int images[],
		int descriptions[], int extras[], String links[], int x, int y)
	{
		// The per-item arrays are sized from captions, but the loop below indexes them up to
		// links.length, so links must not be longer than captions.
		int max = captions.length;
		String[] strings = new String[max];
		String[] descrip = new String[max];
		Image[] img = new Image[max];
		Image[] extr = new Image[max];
		for (int q=0; q < max; q++) {
			strings[q] = Platform.getText(captions[q]);
			img[q] = Platform.getImage(images[q]);
			descrip[q] = Platform.getText(descriptions[q]);
			extr[q] = Platform.getImage(extras[q]);
		}
		String str[] = strings;
		String descr[] = descrip;
		Image ics[] = img;
		Image ext[] = extr;
		
		AdLoader.links = links;
		linkCount = 0;
		for (int i=0; i<links.length; i++) if (links[i] != null) linkCount++;
		
		rowHeight = 34;
		int indentWidth = 0;
		
		// Arrow images are loaded only when there is more than one link, and their combined width
		// plus 10 is taken off each page's layout width.
		if (linkCount > 1) {
			arrowL = Platform.getImage(983050);
			arrowR = Platform.getImage(983051);
			indentWidth = arrowL.getWidth() + arrowR.getWidth() + 10;
		}
		
		// The arrays are compacted to the non-null links, so links[c] and menuItem[c] describe the
		// same entry, while the caption arrays are still read at the original index i.
		AdLoader.links = new String[linkCount];
		menuItem = new Form[linkCount];
		int c = 0;
		for (int i=0; i<links.length; i++) if (links[i] != null) {
			AdLoader.links[c] = links[i];
			boolean twoLine = false;
			Image top = null;
			String header = null;
			Image desc = null;
			String description = null;
			if (ics[i] != null) top = ics[i];
			if (str[i] != null) header = str[i];
			if (ext[i] != null) {
				desc = ext[i];
				// An extra image switches the page to two lines: the image on row 0 and the
				// description on row 1.
				twoLine = true;
			}
			if (descr[i] != null) description = descr[i]+Platform.getSuffix(2);
			Form item = new Form();
			item.init(1,2,twoLine?1:0);
			item.setLabel(header, top, 1);
			if (desc != null) {
				item.addItem(0,1,null,new Image[]{desc},0);
				item.addItem(1,1,description,null,0);
			} else {
				item.addItem(0,1,description,null,0);
			}
			item.softkeyActions[0] = 34;
			item.softkeyActions[1] = 5;
			item.layout(Platform.getWidth()-indentWidth,Platform.getHeight(),false);
			menuItem[c] = item;
			c++;
		}
		// exit and back screens
		String leftButton = Platform.getText(44);
		exitItem = new Form();
		exitItem.init(1,1,0);
		exitItem.setLabel(leftButton,null,1);
		exitItem.addItem(0,1,Platform.getText(198),null,0);
		exitItem.softkeyActions[0] = 1;
		exitItem.layout(Platform.getWidth(),Platform.getHeight(),false);
		String rightButton = Platform.getText(199);
		backItem = new Form();
		backItem.init(1,1,0);
		backItem.setLabel(leftButton,null,1);
		backItem.addItem(0,1,rightButton,null,0);
		backItem.softkeyActions[0] = 1;
		backItem.layout(Platform.getWidth(),Platform.getHeight(),false);
	}
	
	public static int tick;
	static int selectedIndex,itemX,itemY,rowHeight,linkCount;
	static String linkUrl;
	static String links[];
	static Image arrowL,arrowR;
	static Form currentItem,menuItem[],exitItem,backItem;
	static int itemColors[][];
}
