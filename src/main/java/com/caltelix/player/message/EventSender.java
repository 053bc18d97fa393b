package com.caltelix.player.message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HttpsURLConnection;

import com.caltelix.player.state.LogTag;

/**
 * Single background worker. Every cycle it handles at most the head event of eventQueue, then pads
 * the cycle to 200 ms.
 */
public final class EventSender implements Runnable {

	static EventSender instance = new EventSender();

	private LogTag logger = LogTag.create("TRKR." + this.getClass().getSimpleName());

	boolean running = false;

	/**
	 * Maps a customer key to the collector's answer. Entries are only added, so a key's result
	 * holds for the life of the process.
	 */
	Map<String, Boolean> validatedKeys = Collections.synchronizedMap(new HashMap<String, Boolean>());
	
	/**
	 * A concurrent queue, because trackers add events from their own threads while run() removes
	 * them.
	 */
	ConcurrentLinkedQueue<QueuedEvent> eventQueue = new ConcurrentLinkedQueue<QueuedEvent>();
	
	final class QueuedEvent {
		String customerKey = null;
		String json = null;

		/**
		 * A null key means the event is sent without a validation step.
		 */
		public QueuedEvent(String key, String json) {
			this.customerKey = key;
			this.json = json;
		}
	}

	private EventSender() {
	}

	public static EventSender getInstance() {
		return instance;
	}

	@Override
	public final void run() {
		QueuedEvent qevent = null;
		String customerKey = null;
		long begin = 0;
		int qsize = 0;
		int batch = 0;
		boolean toQueue = false;
		int errorCount = 0;

		for(;running;) {

			begin = System.currentTimeMillis();
			qsize = this.eventQueue.size();

			if(qsize > 0) {
				// one event per cycle
				batch = (qsize > 1?1:qsize);

				try{

					for(int i=0; i < batch; i++) {

						// toQueue true means the head is removed after this step. False means it
						// stays for the next cycle.
						toQueue = false;

						// Peek the head of the queue
						if(eventQueue.size() > 0) {
							// The head is only peeked, so an exception from the request leaves the
							// event in place to be tried again next cycle.
							qevent = eventQueue.peek(); 
						} else {
							qevent = null;
						}
						customerKey = qevent.customerKey;


						// Validate customer key
						int state = -99;  // -99: not checked yet
	
						if(customerKey == null) {
							state = 1;                  // 1: no key needed
						} else {
							Boolean valid = validatedKeys.get(customerKey);
							if(valid == null) {
								state = -99;            // -99: not checked yet
							} else if(valid.booleanValue()) {
								state = 1;              // 1: valid
							} else {
								state = -1;             // -1: rejected
							}
						}

						if(state == -1) {
							// rejected key, drop the event
							errorCount = 0;
							toQueue = true;
						} else if(state == 1) {
							// validated, send event.
							httpGet(String.format(
								"%s/?sclav=%s&log=%s",
								PlaybackTracker.getBaseUrl(),
								"0.9.7", 
								URLEncoder.encode(qevent.json, "UTF-8")
								),
								true
							);
							errorCount = 0;
							toQueue = true;

						} else {
							// Not checked yet, send validation request; the event stays queued
							errorCount = 0;
							String res = httpGet(String.format(
								"%s/check?ckey=%s", 
								PlaybackTracker.getBaseUrl(), 
								URLEncoder.encode(customerKey, "UTF-8")
									),
								false
							);

							// Any body other than exactly "true" marks the key rejected for good.
							// If the request throws, the key stays unchecked and is asked about
							// again.
							validatedKeys.put(customerKey, "true".equals(res));
							new StringBuilder("Try to validate ckey - ").append("true".equals(res));
							toQueue = false;
						}

						// Only this thread removes elements, so the head is still the event peeked
						// above.
						if(toQueue && eventQueue.size() > 0) {
							// Dequeue
							eventQueue.poll();
						}
					}

				} catch(Exception e) {
					// most likely a connection error; the event stays queued
					errorCount++;		
					// after more than 10 errors in a row, drop a backlog larger than 8192 events
					if(errorCount > 10) {
						// qsize is the size at the start of the cycle. On the 11th failure in a
						// row with 9000 queued, the whole queue is cleared, including events whose
						// keys were accepted.
						if(qsize > 8192) {
							eventQueue.clear();
						}
					}
				}
			} 

			// adjust interval
			long cycleMillis = 200;
			// Pads each cycle to 200 ms. A 50 ms request is followed by 150 ms of sleep, and a
			// request over 200 ms gets none, so at most about five events go out per second.
			long etime = System.currentTimeMillis() - begin;
			if(cycleMillis > etime) {
				try{Thread.sleep((cycleMillis-etime));}catch(Exception se) {}
			}

		}
		this.running = false;
	}

	private static String readResponse(InputStream is, boolean asPixel) throws Exception {
		String str = null;
		String temp = null;
		StringBuffer sbuf = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;

		// For pixel requests only one byte is read and null is returned. Otherwise lines are
		// joined with "\n" and line terminators are dropped, so a body of "true\n" gives "true".
		if(!asPixel) {
			isr = new InputStreamReader(is);
			reader = new BufferedReader(isr);

			while((temp = reader.readLine()) != null) {
				if(sbuf == null) {
					sbuf = new StringBuffer();
				} else {
					sbuf.append("\n");
				}
				sbuf.append(temp);
			}
			str = (sbuf != null ? sbuf.toString() : "");
			reader.close();
			isr.close();
		} else {
			is.read();
		}	

		is.close();

		return str;
	}

	static private String httpGet(String url, boolean noProcess) throws Exception {

		boolean isHttps = url.startsWith("https");

		URL urlObj = new URL(url);
		URLConnection conn = null;
		String ret = null;

		if(isHttps) {
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection)urlObj.openConnection();
			httpsURLConnection.setRequestProperty("User-Agent", "Tracker android plug-in0.9.7.0.9.7"); 
			httpsURLConnection.setRequestMethod("GET");
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.connect();

			// Receive response
			conn = httpsURLConnection;
			
		} else {

			HttpURLConnection httpURLConnection = (HttpURLConnection)urlObj.openConnection();
			httpURLConnection.setRequestProperty("User-Agent", "Tracker android plug-in0.9.7.0.9.7"); 
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setUseCaches(false);
			httpURLConnection.connect();

			// Receive response
			conn = httpURLConnection;
			
		}

		// An event the collector refused (4xx) returns as if sent, so run() drops it. For any other
		// error status, and for any error status of a key check, HttpURLConnection.getInputStream
		// throws, which run() counts as a failure.
		try {
			if(!noProcess || ((HttpURLConnection)conn).getResponseCode() / 100 != 4) {
				ret = readResponse(conn.getInputStream(), noProcess);
			}
		} finally {
			((HttpURLConnection)conn).disconnect();
		}

		return ret;
	}

}
