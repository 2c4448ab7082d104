package oliver.util;

import java.awt.Desktop;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import oliver.ui.components.TryWithErrorDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateChecker {

	// slf4j setup
	private static final Logger logger = LoggerFactory.getLogger(UpdateChecker.class);
	
	/*
	 * ONLINE UPDATE CHECK
	 * 
	 * An online call reads a small text file containing the date 
	 * of last update... if we are older by some threshold, the user 
	 * can be prompted that there is a new version available, 
	 * supplying them with a link to download the new version.
	 */
	private static final String projectInfoUrl = "https://project-site.example/projects/oliver/projectinfo.yml";
	private static String siteUrl = "https://project-site.example/projects/oliver/index.html";
	public static void showUpdateWarning() {
		
		// create panel containing note alerting to a potential update
		JLabel label = new JLabel();
        Font font = label.getFont();
        StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
        style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
        style.append("font-size:" + font.getSize() + "pt;");        
        JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">" //
                + String.join("<br/>",
                		"There is a new version of OLIVER available for download.",
                		"Please use the link below to download the latest version: ",
                        MessageFormat.format("<a href={0}>{0}</a>", siteUrl)) 
                + "</body></html>");
        ep.addHyperlinkListener(he -> {
            if (he.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
            	TryWithErrorDialog.tryWithErrorDialog(() -> {
            		// Successfully opening the site ends the application.
            		Desktop.getDesktop().browse(new URI(siteUrl));
                    System.exit(0);
            	}, null, "Error visiting OLIVER website");
            }
        });
        ep.setEditable(false);
        ep.setBackground(label.getBackground());
        
        // display the note in prompt, to update or continue to old version
        int rval = JOptionPane.showOptionDialog(null, ep, "Update Available", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, 
        		new String[] {"Continue To OLIVER", "Quit"}, "Continue To OLIVER");
        // The second option, "Quit", comes back as NO_OPTION and exits. Closing the dialog
        // continues to the application.
        if (rval == JOptionPane.NO_OPTION) System.exit(0);

	}
	
	/**
	 * <p>
	 * This method identifies whether the current distribution of OLIVER 
	 * is out of date, by accessing and parsing an online file that contains 
	 * information about the last update date on the website where new releases 
	 * are posted. 
	 * 
	 * @throws Exception if there is an issue with identifying, opening, or 
	 * reading from the remote file, either because it cannot be found, or 
	 * because it does not have the expected formatting.
	 * 
	 * @return whether the update date online is more than 20 minutes after the build
	 * date included in the build created with the current distribution
	 * @see #getOnlineDateUpdated()
	 * @see #getClassBuildTime()
	 * @see #minutesDiff(Date, Date)
	 */
	public static boolean isUpdateAvailable() throws Exception  {
		Date onlineDateUpdated = getOnlineDateUpdated();
		Date localDateUpdated = getClassBuildTime();
		logger.info(MessageFormat.format("date upated online: {0}, date updated locally: {1}", onlineDateUpdated, localDateUpdated));
		// The online date must be more than 20 whole minutes after the local build time to count
		// as an update, which allows for the gap between building and posting.
		return minutesDiff(localDateUpdated, onlineDateUpdated) > 20;
	}

	/**
	 * <p>
	 * Find the difference in minutes between the two specified dates. 
	 * May also return a negative number if the parameters are in 
	 * decreasing order.
	 * 
	 * @param earlier the earlier of the two Date arguments
	 * @param later the later of the two Date arguments
	 * @return the difference of the two times in minutes, which will
	 * be negative if the parameters are in decreasing order
	 */
	public static long minutesDiff(Date earlier, Date later) {
		// Each time is truncated to whole minutes first; with times of 59 s and 61 s the result is
		// 1 - 0 = 1, although they are 2 s apart.
		return (later.getTime() / 60000) - (earlier.getTime() / 60000);
	}

	/*
	 * this method identifies when the online distribution was last updated
	 * by accessing and parsing an online file that contains this information
	 */
	private static Date getOnlineDateUpdated() throws Exception {
		// the system property oliver.projectInfoUrl can point the check at another server
		String projectInfoUrl = System.getProperty("oliver.projectInfoUrl", UpdateChecker.projectInfoUrl);
		URL url = new URL(projectInfoUrl);
		try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));) {
			for (String line; (line = br.readLine()) != null;) {
				// Only the first line starting with this prefix is used.
				if (line.startsWith("dateupdated: ")) {
					try {
						return parseDateUpdatedLine(line);
					} catch (Exception e) {
						throw new Exception("could not parse date updated from the following line.\n\t"  + line, e);
					}
				}
			} throw new Exception("could not find expected \"dateupdated:\" line in project info at " + projectInfoUrl);
		}
	}
	
	/*
	 * this method parses a line in the expected date updated format
	 */
	private static Date parseDateUpdatedLine(String line) throws Exception {
		// A line such as "dateupdated: 1234" splits into two tokens, and the second token must be
		// epoch milliseconds.
		String[] parts = line.split(" ");
		if (parts.length != 2) throw new Exception(MessageFormat.format(
				"Expecting exactly two tokens separated by a space, but found {0} token(s)", parts.length));
		long milliseconds;
		try { milliseconds = Long.parseLong(parts[1]); } catch (Exception e) {
			throw new Exception(MessageFormat.format("could not parse a long-integer from string \"{0}\". Expecting to find milliseconds-since-epoch", parts[1]));
		}
		return new Date(milliseconds);
	}
	
	/*
	 * this method identifies when the class this method is called from 
	 * was extracted and compiled, generally only possible by searching
	 * the JAR file manifest this method is contained within
	 */
	private static Date getClassBuildTime() throws Exception {
		// Looks up this class's own resource URL to locate the jar it was loaded from.
		Class<?> clazz = new UpdateChecker().getClass();
		String rn = clazz.getName().replace('.', '/') + ".class";
        String path = clazz.getClassLoader().getResource(rn).getPath();
        int pathIndex = path.indexOf("!");
        // With no "!" in the path the class was not loaded from a jar, so the current time is used
        // and no update is reported.
        if (pathIndex == -1) return new Date();
        // Strips the first six characters, the "file:/" prefix of a jar resource path, and keeps
        // the part up to "!".
        String jarPath = path.substring(6, pathIndex);
        // Outside Windows the path needs its leading slash back.
        if (!isOsWindows()) jarPath = "/" + jarPath;
        try(
        		JarFile jf = new JarFile(new File(URLDecoder.decode(jarPath, "utf-8")))
        ) {
			ZipEntry manifest = jf.getEntry("META-INF/MANIFEST.MF");
    		long manifestTime = manifest.getTime();
    		// Offset of the default time zone in whole hours, with milliseconds divided first by
    		// 3600 and then by 1000.
    		long offsetHoursToUtc = ((TimeZone.getDefault().getOffset(manifestTime)/3600)/1000);
    		long offsetHoursToEastern = offsetHoursToUtc+4;
    		// The manifest holds the wall-clock time of a build in US Eastern daylight time (UTC-4)
    		// but is read as local time, so it is shifted forward by the local offset plus 4 hours;
    		// in UTC+2 that adds 6 hours.
    		return new Date(manifestTime + offsetHoursToEastern*3600*1000);
        }
	}

	private static boolean isOsWindows() {
		String OS = System.getProperty("os.name").toLowerCase();
        if (OS.startsWith("windows")) return true;
        return false;
    }

}
