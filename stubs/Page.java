// Stand-in for the web page and browser that host the sketch as an applet. Its arguments,
// NAME=VALUE, are the applet's parameters (SID, URI); the window's title is the status bar.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Page implements AppletStub, AppletContext {

	Map<String, String> parameters = new HashMap<String, String>();
	Frame frame = new Frame();

	public static void main(String[] args) { open(args); }

	public static Myzel open(String... args) {
		Page page = new Page();
		for (String arg : args)
			page.parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		Myzel sketch = new Myzel();
		sketch.setStub(page);
		page.frame.add(sketch);
		page.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		sketch.init();
		page.frame.pack();
		page.frame.setVisible(true);
		sketch.start();
		return sketch;
	}

	public String getParameter(String name) { return parameters.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void showStatus(String status) { frame.setTitle(status); }

	public boolean isActive() { return true; }
	/**
	 * Gives null for both bases and true from isActive, whereas a browser's applet stub gives the
	 * page's and the code's URLs and is active only while the applet is started.
	 */
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	public void appletResize(int width, int height) { }
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return null; }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
