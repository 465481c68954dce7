/*
 * Shows one banner ad that slides in, holds, then slides out on a timer, and gets its content from
 * one of four sources chosen by mode. The constructor calls load() at once. Modes 2 and 3 POST a
 * request to an ad server and scrape the HTML reply through parseHtml for a link, a caption and an
 * optional image. Modes 0 and 1 get image bytes through AdController, and mode 0 first restores
 * link, caption and display counters from the record named id plus "Data". The caller then polls
 * tick(), which sets visible, active and the position used for drawing, and returns true once the
 * banner is done. The static lastFinishTime spaces out banners across all instances.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.mp.Connection;
import com.altatro.redstar.client.extra.HttpClient;
import com.altatro.redstar.client.extra.RecordStore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class AdBanner extends GameCanvas {

    // mode == 0: banner kept in the record store
    // mode == 1: banner fetched through AdController
    // mode == 2: AdMob
    // mode == 3: ad.jsp server
    int mode;
    int maxFrames = 45;
    Image image;
    int width;
    /**
     * Horizontal offset in pixels, kept between 0 and width by tick(); it grows during fade-in and
     * shrinks during fade-out.
     */
    int position;
    long startTime;
    /**
     * Static, so it is shared by every banner: an inactive banner other than mode 1 waits until
     * interval has passed since the last banner finished.
     */
    static long lastFinishTime;
    /**
     * Only read in tick(): while it is false, a mode 1 banner stays at full width after fade-in
     * instead of fading out.
     */
    boolean skipFade = false;
    /**
     * One active run lasts displayTime + 2 * fadeTime = 26000 ms: it fades in over 0 to 3000 ms,
     * holds until 23000 ms, and fades out until 26000 ms.
     */
    long displayTime = 20000L;
    long fadeTime = 3000L;
    /**
     * Markers for the plain indexOf scan in parseHtml; each attribute marker ends at the opening
     * quote, so the value runs to the next double quote.
     */
    String hrefAttr = "href=\"";
    String imgTag = "img";
    String srcAttr = "src=\"";
    String altAttr = "alt=\"";
    String tagClose = "\">";
    String anchorClose = "</a>";

    /**
     * load() runs inside the constructor, so building a banner blocks on network or record-store
     * I/O and may leave it finished straight away.
     */
    public AdBanner(String url, LoungeSync initiator, int adMode) {
        super(url, (byte)1, initiator, false);
        mode = adMode;
        load();
    }

    /**
     * Any Throwable, including a failed image decode, ends in fail(), which reports to
     * AdController and marks the banner finished.
     */
    final void load() {
        try {

            if (mode == 2 || mode == 3)  {
                String userAgent = null;
                String requestProperty = null;
                Vector headers = new Vector();
                Vector values = new Vector();
                try {
                    // Both network modes read the stored Uid, but only mode 2 sends it, as
                    // parameter t; a missing record makes readUTF throw, and the catch calls
                    // fail().
                    DataInputStream dataInputStream = RecordStore.read("Uid");
                    String uid = dataInputStream.readUTF();
                    StringBuffer body = new StringBuffer();

                    if (mode == 3) {
                        requestProperty = "";
                        // Mode 3 posts an empty body to ad.jsp and only adds a gender query when
                        // the player's icon id is 77 or 70.
                        userAgent = "http://www.ads.example/millenial/ad.jsp";
                        
                        RankedPlayer rp = GameState.getPlayer();
                        if (rp != null) {
                            if (rp.iconId == 77)
                                userAgent = userAgent + "?gender=male";
                            if (rp.iconId == 70)
                                userAgent = userAgent + "?gender=female";
                        }

                        if (AdController.deviceUserAgent != null) {
                            headers.addElement("User-Agent");
                            values.addElement(AdController.deviceUserAgent);
                        }
                    } else if (mode == 2) {
                        // The form body is built with appendParam, which skips null or empty
                        // values, so an empty uid simply leaves out t.
                        appendParam(body, "s", "YOUR_ADMOB_PUBLISHER_ID");
                        appendParam(body, "rt", "2");
                        appendParam(body, "v", "20081105-JAVA15-b9c74666c607fc70");
                        appendParam(body, "t", uid);
                        appendParam(body, "ma", "xhtml");
                        appendParam(body, "e", "UTF-8");
                        appendParam(body, "y", "banner");
                        appendParam(body, "a", "YOUR_ADMOB_APP_ID");
                        appendParam(body, "f", "html_no_js");

                        // Gender is added only when a player exists and their profile is public.
                        if (Settings.current.player != null && Settings.current.player.profilePublic) {
                            if (Settings.current.player.iconId == 77)
                                appendParam(body, "d[gender]", "m");
                            else if (Settings.current.player.iconId == 70)
                                appendParam(body, "d[gender]", "f");
                        }

                        if (AdController.localAddress != null) {
                            String ip = AdController.localAddress;
                            if (ip.indexOf(":") != -1)
                                ip = ip.substring(0, ip.indexOf(":"));
                            appendParam(body, "i", ip);
                        } else
                            appendParam(body, "p", "http://www.site.example");

                        if (AdController.deviceUserAgent != null)
                            appendParam(body, "u", AdController.deviceUserAgent);

                        requestProperty = body.toString();
                        userAgent = "http://r.admob.com/ad_source.php";

                        headers.addElement("Content-Type");
                        values.addElement("application/x-www-form-urlencoded");
                        headers.addElement("Connection");
                        values.addElement("keep-alive");
                        headers.addElement("Keep-Alive");
                        values.addElement("300");
                        if (AdController.deviceUserAgent != null) {
                            headers.addElement("User-Agent");
                            values.addElement(AdController.deviceUserAgent);
                        }
                    }

                    // headers and values are parallel vectors, and this name pairs with the value
                    // added below. The length is the UTF-8 byte count of the body, so the empty
                    // mode 3 body gives "0".
                    headers.addElement("Content-Length");
                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                    DataOutputStream o = new DataOutputStream(bytesOut);
                    o.writeUTF(requestProperty);
                    bytesOut.toByteArray();
                    byte[] b = requestProperty.getBytes("UTF-8");
                    values.addElement("" + b.length);

                    byte[] postResponse = HttpClient.request(userAgent, "POST", headers, values, b);
                    // parseHtml decides whether anything can be shown and sets finished when it
                    // cannot.
                    parseHtml(postResponse);

                    // set cycles
                    displayCount = 0;
                    // A network banner is meant for one showing: tick() ends it on its second
                    // activation.
                    maxDisplays = 1;
                    // remember when the banner was loaded
                    Settings.lastBannerTime = System.currentTimeMillis();
                } catch (Exception e) {
                    fail();
                }

            } else {
                // check record store for a banner that hasn't been displayed enough times yet
                if (mode == 0) {
                    // The record holds two leading bytes (skipped here), link, caption,
                    // displayCount and maxDisplays, the same layout tick() writes back.
                    DataInputStream dataInputStream = com.altatro.redstar.client.extra.RecordStore.read(id + "Data");
                    if (dataInputStream == null) {
                        fail();
                        return;
                    }
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                    link = dataInputStream.readUTF();
                    caption = dataInputStream.readUTF();
                    displayCount = dataInputStream.readByte();
                    maxDisplays = dataInputStream.readByte();
                }
                // check for no ad display setting
                if (Settings.adsDisabled) {
                    fail();
                    return;
                }

                // The request is made before fetch(), and only content type 2 is decoded as an
                // image; any other type fails the banner.
                AdController.request(id, 1);
                AdController.fetch();

                if (AdController.getContentType() != 2) {
                    // report failure back to AdController
                    fail();
                    return;
                }
                byte[] adData = AdController.getContent();
                image = Image.createImage(adData, 0, adData.length);
                width = image.getWidth();
            }
        } catch (Throwable t) {
            fail();
        }
    }

    /**
     * Scans for '<' followed by "a" or "img". For an anchor, the href value becomes link and the
     * text up to "</a>" becomes the anchor body; an img inside it is downloaded and its alt text
     * becomes the caption, and otherwise the body text does. For example, <a href="x">Hi</a> gives
     * link "x" and caption "Hi". Later tags overwrite earlier ones. A missing marker makes indexOf
     * return -1 and substring throw, which the catch turns into finished = true.
     */
    private void parseHtml(byte[] html) throws java.io.UnsupportedEncodingException {
        String h = new String(html, "UTF-8");
        int i = 0;
        caption = null;
        try {
            Image image = null;
            while (i < h.length() && i >= 0) {
                if (h.charAt(i) == '<') {
                    ++i;
                    // Checks that the character right after '<' is 'a'.
                    if (h.indexOf("a", i) == i) {
                        int startIndex = h.indexOf(hrefAttr, i);
                        String href = h.substring(startIndex + hrefAttr.length(), h.indexOf("\"", startIndex + hrefAttr.length()));
                        int endIndex = h.indexOf(anchorClose, startIndex + hrefAttr.length());
                        // The body is taken to start right after the href value and the two
                        // characters of tagClose, so the quote must be followed directly by '>'.
                        String anchor = h.substring(startIndex + hrefAttr.length() + href.length() + tagClose.length(), endIndex);
                        
                        link = href;
                        link = Connection.htmlDecode(link);

                        boolean imgFound = false;
                        int n = 0;
                        while (n < anchor.length()) {
                            if (anchor.charAt(n) == '<') {
                                ++n;
                                if (anchor.indexOf(imgTag, n) == n) {
                                    // the src attribute is searched in the anchor text from this offset
                                    n = anchor.indexOf(srcAttr, n) + srcAttr.length();
                                    int endTag = anchor.indexOf("\"", n);

                                    String imageUrl = anchor.substring(n, endTag);
                                    imageUrl = Connection.htmlDecode(imageUrl);
                                    byte[] data = HttpClient.request(imageUrl, "GET", null, null, null);
                                    image = Image.createImage(data, 0, data.length);

                                    startIndex = anchor.indexOf(altAttr, endTag);
                                    if (startIndex != -1) {
                                        caption = anchor.substring(startIndex + altAttr.length(), anchor.indexOf("\"", startIndex + altAttr.length()));
                                        caption = Connection.htmlDecode(caption);
                                    }
                                    imgFound = true;
                                }
                            } else {
                                ++n;
                            }
                        }
                        if (!imgFound) {
                            caption = anchor;
                            caption = Connection.htmlDecode(caption);
                        }
                        // Skips past the whole anchor, so the outer loop does not handle its inner
                        // img a second time.
                        i = endIndex + anchorClose.length();
                    } else if (h.indexOf(imgTag, i) == i) {
                        i = h.indexOf(srcAttr, i) + srcAttr.length();
                        int endTag2 = h.indexOf("\"", i);
                        String imageUrl = h.substring(i, endTag2);
                        imageUrl = Connection.htmlDecode(imageUrl);
                        byte[] data = HttpClient.request(imageUrl, "GET", null, null, null);
                        image = Image.createImage(data, 0, data.length);

                        int startIndex = h.indexOf(altAttr, endTag2);
                        if (startIndex != -1) {
                            caption = h.substring(startIndex + altAttr.length(), h.indexOf("\"", startIndex + altAttr.length()));
                            caption = Connection.htmlDecode(caption);
                        }
                    }
                } else {
                    ++i;
                }
            }

            // No caption means nothing to show. Only finished is set, without fail(), so
            // AdController gets no failure report.
            if (caption == null || caption.length() == 0) {
                finished = true;
                return;
            }

            caption = caption.trim();
            // A banner with only a caption keeps width 0, so tick() keeps its position at 0.
            if (image != null) {
                this.image = image;
                width = this.image.getWidth();
            } else {
                width = 0;
            }
        } catch (Throwable t) {
            finished = true;
        }
    }

    /**
     * Reports to AdController, marks the banner finished, and drops any persisted data through
     * release().
     */
    private void fail() {
        AdController.reportFailure();
        finished = true;
        release();
    }

    /**
     * Returns true when the banner can be discarded, either because it is finished or because its
     * last allowed display has run.
     */
    final boolean tick() {
        if (finished == true)
            return true;

        // see if it's time to display a new banner ad
        long currTime = System.currentTimeMillis();

        // The first call after creation sets the start of the timeline.
        if (startTime == 0)
            startTime = currTime;

        if (active) {

            // The active run has ended, e.g. after 26000 ms with the default times. The position
            // is still computed below in this same call.
            if (startTime + displayTime + (fadeTime * 2) < currTime) {
                // it's time, remove me from the rotation
                active = false;
                visible = false;
                // make last finish time this one
                lastFinishTime = currTime;
                // A stored banner is released only after maxDisplays showings; before that it goes
                // inactive and waits to be shown again.
                if (mode == 0 && displayCount >= maxDisplays) {
                    // all cycles exhausted, release resources
                    release();
                    return true;
                }
            }

            // compute new position
            if (currTime - startTime < fadeTime)
                position = (int)((width * (currTime - startTime)) / fadeTime);
            else if ((mode == 1 && !skipFade) || (currTime - startTime < displayTime + fadeTime))
                position = width;
            else // fade out
                position = width - ((int)((width * (currTime - startTime - (displayTime + fadeTime))) / fadeTime));

            // Fade-out can run past the window; for example, with width 100 at 24500 ms the
            // position is 100 - 100*1500/3000 = 50, and past 26000 ms the result goes negative and
            // is clamped to 0.
            if (position < 0)
                position = 0;
            else if (position > width)
                position = width;
        } else {
            // Mode 1 starts again at once; the other modes wait for interval after the last banner
            // from any instance finished.
            if (mode == 1 ||
                lastFinishTime + interval < currTime) {

                active = true;
                visible = true;
                startTime = currTime;
                position = 0;

                // flag report
                Settings.flagReport(id, false);

                // increase cycle no.
                displayCount++;
                // Mode 0 writes the raised count back so that the display limit holds across
                // restarts; the old record is deleted, then rewritten, and write errors are
                // ignored.
                if (mode == 0) {
                    // update record store
                    try {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        DataOutputStream d = new DataOutputStream(b);
                        d.writeByte(1);
                        d.writeByte(0);
                        d.writeUTF(link);
                        d.writeUTF(caption);
                        d.writeByte(displayCount);
                        d.writeByte(maxDisplays);
                        com.altatro.redstar.client.extra.RecordStore.delete(id + "Data", false);
                        com.altatro.redstar.client.extra.RecordStore.write(id + "Data", b.toByteArray(), false);
                    } catch (Throwable t) {}
                } else if (mode == 2 || mode == 3) {
                    
                    // load() set displayCount to 0, so the first activation makes it 1, and the
                    // second activation ends the banner without showing it.
                    if (displayCount > 1) {
                        // all cycles exhausted, release resources
                        active = false;
                        visible = false;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    final void release() {
        // Mode 2 does no cleanup. Mode 0 deletes its record, and modes 0, 1 and 3 remove the
        // Connection item keyed by id.
        if (mode != 2) { // not AdMob
            // remove any persisted ad data
            if (mode == 0)
                RecordStore.delete(id + "Data", false);
            Connection.removeItem(id, false);
        }
    }

    /**
     * Adds an encoded name=value pair, with a '&' before every pair except the first; e.g.
     * ("rt","2") then ("ma","xhtml") gives rt=2&ma=xhtml.
     */
    private static void appendParam(StringBuffer s, String name, String value) {
        if (value != null && value.length() > 0) {
            if (s.length() > 0)
                s.append("&");
            s.append(Connection.urlEncode(name));
            s.append("=");
            s.append(Connection.urlEncode(value));
        }
    }
}
