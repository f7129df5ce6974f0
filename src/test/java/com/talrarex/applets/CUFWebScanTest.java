package com.talrarex.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import host.ArchiveServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* The test is the page: it holds the applet, answers its config and keeps what it reports. */
public class CUFWebScanTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The settings are read live through getMember, so a test can change one between two process
	 * calls and the next call sees it.
	 */
	private final Map<String, Object> config = new HashMap<String, Object>();
	/**
	 * Each page call lands here as its name followed by Arrays.toString of its arguments, such as
	 * "CUF_showAvailableScanners[Alfa;Beta]". The queue is thread-safe, so the applet may report
	 * from any thread.
	 */
	private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
	private File archiveFolder;
	private HttpServer archive;
	private CUFWebScan applet;

	@Before
	public void setUp() throws Exception
	{
		File scanners = folder.newFolder("scanners");
		// The TwainManager stub reads this property on every listSources call, which is why a test
		// can swap the scanners out later.
		System.setProperty("twain.scanners", scanners.getPath());
		File alfa = new File(scanners, "Alfa");
		alfa.mkdir();
		new File(scanners, "Beta").mkdir();
		for(int i = 1; i <= 2; i++)
		{
			// Alfa gets two sheets, 1.png at 60x80 and 2.png at 120x80. Beta stays empty, so its
			// feeder is empty from the start.
			ImageIO.write(new BufferedImage(60 * i, 80, BufferedImage.TYPE_INT_RGB), "png", new File(alfa, i + ".png"));
		}
		archiveFolder = folder.newFolder("archive");
		new File(archiveFolder, "Faktury").mkdir();
		// Port 0 lets the system pick a free port, which is read back on the next lines to build
		// sURL.
		archive = ArchiveServer.start(0, archiveFolder);
		config.put("sDSNames", "Gamma;ALFA");
		config.put("sURL", "http://localhost:" + archive.getAddress().getPort());
		config.put("sDocClassName", "Faktury");
		config.put("sProcessId", "17");
		config.put("sActivityId", "3");
		config.put("sFileName", "Umowa 1");
		config.put("sDescription", "Skan umowy");
		config.put("sHmMapping", "pole=wartość");
		config.put("bNewVersion", true);
		config.put("sUploader", "jan");
		config.put("bEnableDuplex", true);
		config.put("bColor", true);
		config.put("iResolution", 300);
		config.put("bOpenMenu", false);
		config.put("sJsFunction", "pokaz");
		applet = new CUFWebScan();
		// This must come before init, because the JSObject stub's getWindow throws for an applet
		// with no registered page.
		JSObject.register(applet, new JSObject()
		{
			public Object call(String methodName, Object... args)
			{
				if(methodName.equals("CUF_getWebScanConfig"))
				{
					// Returning the window itself as the config object means every config read
					// goes through getMember below.
					return this;
				}
				reports.add(methodName + Arrays.toString(args));
				return null;
			}

			public Object getMember(String name)
			{
				return config.get(name);
			}
		});
		applet.init();
		applet.start();
	}

	@After
	public void tearDown()
	{
		applet.breakApp();
		archive.stop(0);
	}

	private String report() throws InterruptedException
	{
		// Waits up to 30 seconds for a report, so results that arrive asynchronously are still
		// caught. A timeout returns null, which fails the assertEquals or startsWith check that
		// follows.
		return reports.poll(30, TimeUnit.SECONDS);
	}

	private Properties stored(int fileId) throws Exception
	{
		Properties parameters = new Properties();
		parameters.load(new FileInputStream(new File(archiveFolder, "Faktury/" + fileId + ".properties")));
		return parameters;
	}

	@Test
	public void scansEverySheetIntoOnePdfInTheArchive() throws Exception
	{
		// Alfa is the only match for "Gamma;ALFA", so matching is expected to ignore case. Its two
		// sheets become one PDF of two pages, and the document gets id 1 because the archive
		// starts empty. The report arguments are status, message, id and sJsFunction.
		applet.process();
		assertEquals("CUF_webScanResults[ok, Zeskanowano dokument i dodano do archiwum do klasy dokumentów o nazwie Faktury., 1, pokaz]", report());
		assertEquals(2, new PdfReader(new File(archiveFolder, "Faktury/1.pdf").getPath()).getNumberOfPages());
		Properties expected = new Properties();
		expected.load(new StringReader("processId=17\nactivityId=3\ndocClassName=Faktury\nfileName=Umowa 1.pdf\ndescription=Skan umowy\nnewVersion=true\nuploader=jan\nhmMapping=pole=wartość"));
		assertEquals(expected, stored(1));
	}

	@Test
	public void keepsResolutionInRangeAndScansGreyOrColourAsAsked() throws Exception
	{
		// TwainSource prints its settings for each sheet it scans. System.out is captured so those
		// lines can be checked, and it is restored in finally even when an assertion fails.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			// The expected output shows 10 dpi raised to 50, and 1000 dpi later lowered to 800. An
			// empty sFileName is expected to give a name of the form "Document - <timestamp>.pdf".
			config.put("iResolution", 10);
			config.put("bColor", false);
			config.put("sFileName", "");
			applet.process();
			assertTrue(report().startsWith("CUF_webScanResults[ok"));
			config.put("iResolution", 1000);
			config.put("bColor", true);
			config.put("bEnableDuplex", false);
			config.put("bOpenMenu", true);
			applet.process();
			assertTrue(report().startsWith("CUF_webScanResults[ok"));
		}
		finally
		{
			System.setOut(console);
		}
		String scanned = out.toString("UTF-8");
		assertTrue(scanned, scanned.contains("sheet 2.png, 50 dpi, grey, duplex true, dialog false"));
		assertTrue(scanned, scanned.contains("sheet 2.png, 800 dpi, colour, duplex false, dialog true"));
		assertTrue(stored(1).getProperty("fileName").matches("Document - \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.pdf"));
	}

	@Test
	public void reportsWarningsAndErrors() throws Exception
	{
		// Each row holds a key, a temporary value and the expected report arguments before
		// "pokaz". beta matches the empty Beta folder, so the stub's scan throws. Umowy has no
		// folder, so the server answers -1.
		String[][] cases = {
			{"sDSNames", "", "warning, Nie podano akceptowanych nazw skanerów., "},
			{"sDSNames", "Gamma", "warning, Nie znaleziono akceptowanego skanera., "},
			{"sDSNames", "beta", "error, Wystąpił błąd podczas skanowania dokumentu., "},
			{"sURL", config.get("sURL") + "/brak", "error, Wystąpił błąd podczas skanowania dokumentu., "},
			{"sDocClassName", "Umowy", "error, Wystąpił błąd podczas dodawania dokumentu do archiwum do klasy dokumentów o nazwie Umowy., -1"},
		};
		for(String[] c : cases)
		{
			// put returns the old value, and it is restored afterwards so each case changes only
			// one setting.
			Object kept = config.put(c[0], c[1]);
			applet.process();
			assertEquals("CUF_webScanResults[" + c[2] + ", pokaz]", report());
			config.put(c[0], kept);
		}
		// None of the failing cases may leave a document in the archive.
		assertEquals(0, new File(archiveFolder, "Faktury").list().length);
	}

	@Test
	public void showsButtonListsScannersAndScansOnClick() throws Exception
	{
		JButton button = (JButton)applet.getContentPane().getComponent(0);
		assertEquals("Skanuj", button.getText());
		assertEquals("Skanuj dokument", button.getToolTipText());
		applet.findScanners();
		// The scanners come in name order and are joined with ';'.
		assertEquals("CUF_showAvailableScanners[Alfa;Beta]", report());
		assertEquals(Arrays.asList("Alfa", "Beta"), applet.getScanners());
		button.doClick();
		assertTrue(report().startsWith("CUF_webScanResults[ok"));
		// An empty folder gives no scanners, so the report carries an empty string.
		System.setProperty("twain.scanners", folder.newFolder("none").getPath());
		applet.findScanners();
		assertEquals("CUF_showAvailableScanners[]", report());
	}

	@Test
	public void breakAppEndsTheListener() throws Exception
	{
		applet.breakApp();
		// The pause gives the listener time to stop. Afterwards no report may arrive within a
		// second. tearDown calls breakApp again, so a second call must also work.
		Thread.sleep(300);
		applet.process();
		assertNull(reports.poll(1, TimeUnit.SECONDS));
	}
}
