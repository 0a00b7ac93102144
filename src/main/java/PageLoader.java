/*
 * Turns a binary page response into laid-out content and follow-up navigation. fetchPage hands the
 * response buffer to a NetworkLoader. It then scans the loaded page events for a timer, an
 * enter-forward or a "refresh|target" entry and, if one is found, writes the redirect target,
 * method and form fields into cb. processStream reads type-coded records from dis: page bodies go
 * through parseCards, image chunks are decoded and attached to layout, and element trees go
 * through readElement and readValue. Every reader shares dis, layout and the progress counters.
 * finish and stop flush layout and then set it to null.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds the state for one load; layout is built from page once in the constructor and dropped by
 * finish or stop.
 */
public final class PageLoader {

	private BrowserApp app = null;

	private PageView view = null;

	private PageState page = null;

	private DataInputStream dis = null;

	private ResponseStream ibuf = null;

	public Callback cb = null;

	private Metrics layout = null;

	/**
	 * Byte length of the page body, read from a body record header; it sizes the parse buffer and
	 * is the denominator passed in parse progress notifications.
	 */
	private int pageLength = 1;

	/**
	 * Running sum of image chunk lengths, starting at 1; it is the numerator of the image progress
	 * estimate.
	 */
	private int current = 1;

	/**
	 * Expected total, seeded from page.imageTotal or from a body header, and scaled by the
	 * bytes-per-image ratio in image progress.
	 */
	private int total = 1;

	/**
	 * Number of image records read so far; it divides the image progress estimate, and it is
	 * incremented before use, so the divisor is never zero.
	 */
	private int imagesRead = 0;

	/**
	 * Slots filled by tag-19 entries: 0 holds the dwurl value, 1 dwreferer, 2 dwcookie, 3
	 * dwfilename and 4 the fixed marker; the whole array goes to app.queueDownload.
	 */
	private String[] downloadParams = new String[5];

	/**
	 * If Metrics.create throws, layout stays null; flush skips a null layout, and the parse steps
	 * that touch it fail inside their own catch blocks.
	 */
	public PageLoader(BrowserApp app, PageView view, PageState page, DataInputStream dis,
			ResponseStream ibuf) {
		this.page = page;
		this.dis = dis;
		this.ibuf = ibuf;
		this.app = app;
		this.view = view;
		try {
			this.layout = Metrics.create(this.page);
		} catch (Exception exception) {
		}
	}

	/**
	 * Close errors are swallowed; processStream and finish both call this, so dis may be closed
	 * more than once.
	 */
	private final void closeInput() {

		try {
			if (dis != null) {

				dis.close();
			}
		} catch (Exception ee) {
		}
	}

	/**
	 * Only mode 1 does any work, but finish runs for every mode and even when fetchPage throws, so
	 * the end-of-load notification and repaint always happen.
	 */
	final void startLoad(int mode) {

		try {
			switch (mode) {
				case 1:

					fetchPage();

					break;
			}
		} catch (Exception ex) {
		} finally {
			finish();
		}
	}

	/**
	 * End-of-load sequence: end notification, short pause, flush, repaint, close the input, then
	 * drop layout; flush must come before layout is set to null or the title and pending content
	 * would be skipped.
	 */
	private void finish() {
		if (cb != null) {
			cb.notifyPage(0, 1, 2);
		}

		try {

			// An interrupted sleep is ignored, and the finally block still flushes.
			Thread.sleep(100);

		} catch (Exception ee) {
		} finally {

			flush();
		}

		// Yield before repainting so other threads can run first; the repaint is then forced
		// through serviceRepaints.
		Thread.yield();

		this.view.requestRepaint();
		this.app.serviceRepaints();

		closeInput();
		// After this, a later flush or stop sees a null layout and skips setTitle and
		// flushPending.
		layout = null;
	}

	/**
	 * Returns -1 on every path; the catch blocks return early, but the finally block below still
	 * runs, so the redirect set-up and cleanup happen whether or not load succeeded.
	 */
	private int fetchPage() {

		NetworkLoader netLoader = new NetworkLoader(app, view,
				cb, layout, page);
		try {
			// The response bytes come from the shared ResponseStream, not from dis.
			InputStream stream = this.ibuf.stream;
			// the address fetched: a timed page keeps its "t:slp:" address in pageUrl
			String url = this.cb.url;
			String charset = this.cb.charset;

			netLoader.setLimits(512, 4);
			netLoader.url = url;
			netLoader.charset = charset;
			netLoader.requestHeaders = null;
			netLoader.load(stream);
		} catch (IllegalArgumentException re) {
			return -1;
		} catch (UnsupportedEncodingException uee) {
			return -1;
		} catch (IOException ios) {
			return -1;
		} catch (Exception ex) {
			return -1;
		} finally {
			// Runs after both a successful and a failed load.
			if (cb != null) {

				cb.showMessage(WebClient.loadingMessages[5]);

				cb.notifyPage(0, 1, 2);
			}

			// ask the image job to shut down and wait until it reports it has stopped
			if (netLoader.imageJob != null) {

				// Handshake with the image job: 1 asks it to stop, and the loop polls every 400 ms
				// until it reports 2 or its thread ends; an exception from sleep leaves the loop
				// through the break.
				netLoader.imageJob.drainState = 1;
				while (netLoader.imageJob.drainState != 2 && netLoader.imageJob.isAlive()) {

					try {
						Thread.sleep(400);
						continue;
					} catch (Exception ignored) {
					}

					break;
				}

				Thread.yield();
			}

			// Copied onto the page before netLoader.events is set to null in the cleanup below.
			page.events = netLoader.events;
			{
				// Attribute events: "ontimer" sets refresh and stops the scan, "onenterforward"
				// with an item index stops the scan, and "onenterforward" of type 1 with a
				// Hashtable value only applies variables and the scan continues. String events of
				// the form "kind|target" whose kind is "refresh", in any case, record the target;
				// a later such entry overwrites an earlier one.
				if (page.events != null && page.events.size() != 0) {
					int eventCount = page.events.size();
					boolean isOnRefresh = false;
					boolean isOnEnterForward = false;
					Attribute eventAttr = null;
					String redir_url = null;
					for (int i = 0; i < eventCount; i++) {
						Object o = page.events.elementAt(i);
						if (o instanceof Attribute) {
							// Holds the last Attribute seen, whatever its name, and this is the
							// one the target choice below inspects.
							eventAttr = (Attribute) o;
							// See if we have a "onenterforward" or "ontimer"
							if ("ontimer".equals(eventAttr.name)) {
								isOnRefresh = true;
								break;
							} else if ("onenterforward".equals(eventAttr.name)) {
								if (eventAttr.index != -1) {
									isOnEnterForward = true;
									break;
								}
								else if (eventAttr.type == 1) {
									if (eventAttr.value instanceof Hashtable) {
										// get the values
										ArrayUtil.applyVariables(
												(Hashtable) eventAttr.value,
												page, 1);
									}
								}
							}
						} // end if
						else if (o instanceof String) {
							String event = (String) o;
							int barPos = event.indexOf('|');
							if (barPos != -1) {
								// For example "Refresh|next.wml" gives eventKind "refresh" and
								// eventTarget "next.wml".
								String eventKind = event.substring(0, barPos)
										.toLowerCase();
								String eventTarget = event.substring(barPos + 1, event
										.length());
								// see if we have a redirection
								if (eventKind.equals("refresh")) {
									isOnRefresh = true;
									redir_url = eventTarget;
								}
							}
						}
					}// end for
					// try redirection case
					if (isOnEnterForward || isOnRefresh) {

						String dest = null;
						ListItem li = null;
						// the last attribute seen decides the target
						if (eventAttr != null && eventAttr.index != -1) {
							try {
								li = (ListItem) page.items
										.elementAt(eventAttr.index);
								dest = ArrayUtil.bytesToString((byte[]) li.values.elementAt(0));
								// resolve against the current URL
								dest = ArrayUtil.resolveUrl(this.cb.url, dest);
								// prepend the card's timer delay in seconds
								if (null != netLoader) {
									if (netLoader.timerSeconds != -1 && dest != null) {
										if (isOnRefresh) {
											dest = new StringBuffer().append(
													netLoader.timerSeconds).append(';')
													.append(dest)
													.toString();
										}
									}
								}
							} catch (Exception e) {
							}
						} else if (redir_url != null) {
							// Used only when no indexed attribute supplied a target.
							dest = redir_url;
						}
						try {

							// An empty or null target leaves cb untouched.
							if (dest != null && dest.length() > 0
									&& cb != null) {

								// The old address becomes the referer; the two pending flags tell
								// the caller which kind of redirect was found, and any form data
								// from an earlier request is cleared.
								cb.referer = cb.url;
								cb.url = dest;
								cb.retryPending = isOnRefresh;
								cb.reloadPending = isOnEnterForward;
								cb.formNames = null;
								cb.formValues = null;
								cb.method = 0;
								// get the post fields
								if (li != null) {
									// Only a list-item target carries a method and post fields;
									// they are read for the same item index into names and values.
									cb.method = li.flags[0];
									String[][] postFields = new String[2][];
									ArrayUtil.readPostFields(postFields, page,
											eventAttr.index, 0);

									cb.formNames = postFields[0];
									cb.formValues = postFields[1];
								}
							}
						} catch (Exception ee) {
						}
					}// end go redirection
				}
			} // end GoTo redirection
			if (cb != null) {

				// Saved before netLoader is released, because the loader does not survive this
				// method.
				cb.headerCache = netLoader.responseHeaders;
			}

			// Clear the collections before dropping them; the two gc calls request collection
			// right after the loader's large structures are released.
			netLoader.release();
			netLoader.buffer = null;
			if (netLoader.variables != null) {
				netLoader.variables.clear();
			}
			netLoader.variables = null;
			if (netLoader.requestHeaders != null) {
				netLoader.requestHeaders.clear();
			}
			netLoader.requestHeaders = null;
			if (netLoader.forms != null) {
				netLoader.forms.clear();
			}
			netLoader.forms = null;

			netLoader.events = null;
			netLoader.input = null;
			System.gc();
			System.gc();
		}

		return -1;
	}

	/**
	 * Reads records until an unlisted response code, an error or a cancelled cb; every path closes
	 * the input and returns -1. Body records carry an ignored int and UTF string, then the body
	 * length, the total and the opcode stream.
	 */
	public final int processStream(boolean convertCharset) {

		try {
			try {

				// The page's own image count takes precedence until a body header overwrites
				// total.
				if (page.imageTotal > 0) {

					this.total = page.imageTotal;
				}

				do {
					// read response code 1st
					int responseCode = dis.readInt();

					// Checked after the code is read, so a cancelled load leaves that record's
					// payload unread.
					if (cb != null && cb.busyState == 0) {
						break;
					}

					if (responseCode == 1
							|| responseCode == 20001
							|| responseCode == 20003
							|| responseCode == 20004
							|| responseCode == 20005) {

						// Wap page
						if (ArrayUtil.isWmlResponse(responseCode)
								&& Prefs.wapLayout) {
							page.loadMode = 1;
						}
						if (page.viewType != -9) {
							page.viewType = (short) responseCode;
						}

						try {

							dis.readInt();
							dis.readUTF();
							this.pageLength = dis.readInt();
							this.total = dis.readInt();

							// Sized to twice the body length, so 3000 bytes reserve room for 6000.
							WebClient.parseBuffer.ensureCapacity(this.pageLength << 1);

							// Only these response codes reinitialise layout; code 30001 reads the
							// same header and parses without calling init.
							layout.init(this.pageLength, this.total);

							parseCards();

						} catch (Exception e) {
						}
						if (this.view != null) {
							this.view.requestRepaint();
						}
					} else if (responseCode == 30001) {
						try {
							dis.readInt();
							dis.readUTF();
							this.pageLength = dis.readInt();
							this.total = dis.readInt();

							parseCards();
						} catch (Exception e) {
						}
					} else if (responseCode == 30002
							|| responseCode == 30003) {

						try {
							this.dis.readInt();
							this.dis.readUTF();
							// These records hold one element tree, read with no parent type.
							this.readElement(-1, -1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (responseCode == 2
							|| responseCode == 10010
							|| responseCode == 10011
							|| responseCode == 10012) {

						Thread.yield();
						int chunkLen = 0;
						int startPos = 0;
						try {

							// read the chunk

							chunkLen = dis.readInt();

							// Example with total 4: the first 500-byte image makes current 501 and
							// imagesRead 1, so the estimate passed on is 501*4/1 = 2004.
							current += chunkLen;

							++imagesRead;

							Thread.yield();

							if (cb != null) {
								cb.notifyPage(
										current,
										(current * total)
												/ imagesRead,
										1);
							}

							String srcName = dis.readUTF();

							// The image is discarded only when both the reservation and the
							// low-memory check fail; for a 1000-byte chunk these ask about 32240
							// and 21240 bytes.
							if (!app.reserveMemory(
									(chunkLen << 1) + 30240,
									1)
									&& BrowserApp.isMemoryLow(chunkLen + 20240)) {

								// couldn't cache it, discard it
								dis.skip(chunkLen);
							} else {
								// Remembered so that a failed decode can skip the rest of this
								// chunk.
								startPos = ibuf.position;

								Image img = Image.createImage(ArrayUtil.readAll(
										dis, chunkLen, -1),
										0, chunkLen);

								layout.attachImage(srcName, img);
							}
						} catch (OutOfMemoryError oom) {

							// After an out-of-memory error, memory is freed and the loop goes on
							// to the next record.
							app.freeMemory();

						} catch (Exception e) {
							// skip the rest of a partially read image
							try {

								// Skips whatever part of the chunk was not consumed: with startPos
								// 100, chunkLen 500 and position 350, it skips 250 bytes; a
								// startPos of 0 disables the skip.
								if (startPos != 0 && chunkLen != 0) {
									int diff = ((startPos + chunkLen) - ibuf.position);
									if (diff > 0) {

										ibuf.skip(diff);
									}
								}
							} catch (Exception ex) {

							}
						} finally {

							// Runs after every image record, whether it succeeded or failed.
							ArrayUtil.releaseBuffer();
						}
						if (view != null) {
							view.requestRepaint();
						}
					} else {
						// Any other code ends the loop normally.
						break;
					}

				} while (true);

			} // try
			catch (Exception ie) {

				// Rethrown so that the outer Throwable handler closes the input.
				app.freeMemory();

				throw ie;
			} catch (OutOfMemoryError oom) {

				app.freeMemory();

				throw oom;
			}
		} catch (Throwable t) {

			// close all
			closeInput();

			return -1;
		}

		// finished, so close all
		closeInput();

		return -1;
	}

	/**
	 * Same notification, flush and repaint as finish, but without the pause and without closing
	 * the input.
	 */
	public final void stop() {
		if (cb != null) {

			cb.notifyPage(0, 1, 2);
		}

		flush();

		if (this.view != null) {
			this.view.requestRepaint();
		}

		this.layout = null;
	}

	/**
	 * Element types 10000 to 29999 carry a block count and one int size per block before their
	 * content; other types are a single value with no type prefix. Errors of any kind end the
	 * element quietly and leave the stream where the failure happened. Only case 10000 can return
	 * a non-null result.
	 */
	private final Object readElement(int inElementType, int codesExpected) {
		int n = 0;
		int elementType = 0;
		int[] blockSizes = null;
		boolean hasSubElements = false;
		MenuItem item = null;

		try {

			elementType = this.dis.readUnsignedShort();

			if (elementType >= 10000 && elementType < 30000) {

				hasSubElements = true;

				n = dis.readUnsignedShort();

				blockSizes = new int[n];

				// read the sizes of data blocks
				for (int ii = 0; ii < n; ii++) {
					blockSizes[ii] = dis.readInt();
				}
			}

			String optTag = null;
			String optVal = null;

			switch (elementType) {
				case 10000:
					// collect the event name (3000) and value (3005) and hand them to the app
					MenuItem li = null;
					MenuItem result = null;
					int noTags = n;
					n = 0;
					// n++ < noTags runs the body exactly noTags times.
					for (; n++ < noTags;) {
						li = readNode();
						if (li.type == 3000)
						{
							optTag = li.text;
						} else if (li.type == 3005) {
							optVal = li.text;
						}
						// The node's fields are cleared once its text has been taken, so nothing
						// from the node outlives this loop.
						li.data = null;
						li.name = null;
						li.href = null;
						li.target = null;
						li.text = null;
						li.value = null;
						li = null;
					}
					// A command or menu item is made only when both texts are non-empty and the
					// app accepts the pair; the parent type decides which one: 20000 adds a
					// command and 10002 creates a menu item.
					if (ArrayUtil.hasText(optTag)
							&& ArrayUtil.hasText(optVal)) {
						if (app.acceptsEvent(optTag, optVal)) {
							if (inElementType == 20000) {

								if (this.cb != null) {

									this.cb.addCommand(optTag);
								}
							} else if (inElementType == 10002) {

								result = app
										.createMenuItem(optTag, optVal);
							}
						}
					}
					return result;

				case 10002:
					Object element = readElement(elementType, -1);
					int length = 0;
					// After the decrement, n == 1 means the element had exactly two blocks; the
					// second block's size then gives the raw data length, so n 2 reads
					// blockSizes[1] bytes.
					n--;
					if (element != null && element instanceof MenuItem && n == 1) {

						length = blockSizes[n];
						byte[] bb = new byte[length];

						dis.readFully(bb);
						((MenuItem) element).data = bb;
						return item;
					}
					break;

				case 20000: // contains variable number of tags
					int temp = 0;
					while (temp++ < n) {
						readElement(elementType, -1);
					}
					return item;

				default:
					break;
			}

			// get the sub-elements
			// either array of blocks or individual elements
			if (hasSubElements) {

				// A block list holds n self-typed values; otherwise the element itself is one
				// value of elementType.
				for (int ii = 0; ii < n; ii++) {
					readValue(-1, null);
				}
			} else {
				readValue(elementType, null);
			}

			return item;

		} catch (Exception e) {
			return item;
		} catch (Throwable t) {
			return item;
		}
	}

	/**
	 * Parses the same typed format from a byte array starting at offset. The 2-byte header and the
	 * count are skipped, and then count*4 bytes of size table. Each element is a 2-byte code
	 * followed by a value whose width depends on the code range. Only codes 3001, 3002 and 4003
	 * are kept, in slots 0, 1 and 2; a repeated code overwrites the earlier value. Codes outside
	 * every range store null and advance past the code only.
	 */
	public static final Object[] decodeFields(byte[] data,
			int offset) {

		int index = offset;
		int type = 0;
		int count = 0;
		int itemLen = 0;
		int total = 0;

		int[] codes = {3001, 3002, 4003};
		Object[] result = new Object[codes.length];

		// first 2-bytes are always header
		index += 2;

		// get the number of elements
		count = ArrayUtil.readShort(data, index);

		index += 2;

		// index of next data
		index = index + (count << 2);
		// With offset 0 and count 3, the first element code is read at index 4 + 12 = 16.
		Object value = null;

		// for each element
		for (int ii = 0; ii < count; ii++) {
			value = null;

			// read the code
			type = ArrayUtil.readShort(data, index);
			index += 2;

			// read the element
			if (type >= 0 && type < 1000) {
				// read a byte
				value = new Integer(data[index]);

				++index;
			} else if (type >= 1000 && type < 2000) {
				// read a short
				value = new Integer((short) ArrayUtil.readShort(data, index));
				index += 2;
			} else if (type >= 2000 && type < 3000) {
				value = new Integer(ArrayUtil.readInt(data, index));
				index += 4;
			} else if (type >= 3000 && type < 4000) {
				// read a utf string
				Object[] utf = ArrayUtil.readUtf(data,
						index);
				// utf[1] carries the number of bytes the string used, so index moves past it.
				index += ((Integer) utf[1]).intValue();
				value = utf[0];
				utf = null;
			} else if (type >= 4000 && type < 5000) {
				// read a byte array
				itemLen = ArrayUtil.readInt(data, index);

				index += 4; // int length

				// read the binary data
				byte[] bytes = new byte[itemLen];
				ArrayUtil.copyBytes(data, index, bytes);

				index += itemLen;

				value = bytes;
			} else if (type >= 10000 && type < 20000) {
				// Block lists store their concatenated bytes: sizes 10 and 6 give one 16-byte
				// array copied from just after the size table.
				int blocks = ArrayUtil.readShort(data, index);

				// skip the short
				index += 2;

				total = 0;
				for (int x = 0; x < blocks; x++) {
					itemLen = ArrayUtil.readInt(data, index);
					// skip the int
					index += 4;

					total += itemLen;
				}

				byte[] bytes = new byte[total];

				ArrayUtil.copyBytes(data, index, bytes);

				// set index to next item
				index = index + bytes.length;
				value = bytes;
			} else if (type >= 20000 && type < 30000) {
				int blocks = ArrayUtil.readShort(data, index);

				// skip the short
				index += 2;

				total = 0;
				for (int x = 0; x < blocks; x++) {
					itemLen = ArrayUtil.readInt(data, index);
					// skip the int
					index += 4;

					total += itemLen;
				}

				byte[] bytes = new byte[total];

				ArrayUtil.copyBytes(data, index, bytes);

				// set index to next item
				index = index + bytes.length;
				value = bytes;
			}

			// store it in result
			for (int x = 0; x < codes.length; x++) {
				if (codes[x] == type) {
					result[x] = value;
					break;
				}
			}
		} // end for

		return result;
	}

	/**
	 * Read errors are swallowed, so the node comes back partly filled, and its type is set only if
	 * the type was read.
	 */
	private final MenuItem readNode() {

		MenuItem li = new MenuItem();
		try {
			readValue(-1, li);
		} catch (Exception ie) {

		}
		return li;
	}

	/**
	 * An elementType of -1 means the type code is read from the stream first. Fixed-size numbers
	 * are read and discarded to keep the stream aligned; strings and byte arrays are stored only
	 * when an item is given. Types outside every range read nothing more.
	 */
	private final void readValue(int elementType, MenuItem item)
			throws IOException {
		int type = elementType;

		if (type == -1) {
			// read the type
			type = dis.readUnsignedShort();
		}

		int len = 0;
		if (item != null) {
			item.type = (short) type;
		}

		if (type >= 0 && type < 1000) {
			dis.readByte();
			len = 0;
		} else if (type >= 1000 && type < 2000) {
			dis.readShort();
			len = 0;
		} else if (type >= 2000 && type < 3000) {
			dis.readInt();
			len = 0;
		} else if (type >= 3000 && type < 4000) {
			// read a utf string
			String text = dis.readUTF();
			if (item != null) {
				item.text = text;
			}
		} else if (type >= 4000 && type < 5000) {
			// read a byte array
			len = dis.readInt();

			byte[] bb = new byte[len];

			dis.readFully(bb, 0, bb.length);

			if (item != null) {
				item.data = bb;
			}
		} else if (type >= 10000 && type < 20000) {
			// A signed short count; a negative value makes both loops skip.
			short count = dis.readShort();
			int total = 0;
			int itemLen = 0;
			for (int i = 0; i < count; i++) {
				itemLen = dis.readInt();
				total += itemLen;
			}

			// With an item, the blocks are read as one concatenated array; without one, each block
			// is parsed as a nested element typed by this range, and the summed sizes are not
			// used.
			if (item != null) {
				byte[] bb = new byte[total];
				dis.readFully(bb);
				item.data = bb;
			} else {
				for (int i = 0; i < count; i++) {
					readElement(type, -1);
				}
			}
		} else if (type >= 20000 && type < 30000) {
			short count = dis.readShort();
			int total = 0;
			int itemLen = 0;
			for (int i = 0; i < count; i++) {
				itemLen = dis.readInt();
				total += itemLen;
			}

			if (item != null) {
				byte[] bb = new byte[total];
				dis.readFully(bb);
				item.data = bb;
			} else {
				for (int i = 0; i < count; i++) {
					readElement(type, -1);
				}
			}
		}
	}

	/**
	 * Parses one card's opcode stream into layout. Text is gathered in sb and written out when a
	 * non-text opcode arrives outside a link, anchor or option. It stops on closing opcode 26, on
	 * low memory or on any exception. The args, ints, bytes and flags arrays are refilled by every
	 * readOpcode call, so each case reads them before the next call.
	 */
	private void parseCards() {

		WebClient.parseBuffer.reset();

		byte[][] args = new byte[5][];
		args[0] = null;
		args[1] = null;
		args[2] = null;
		args[3] = null;
		args[4] = null;

		int[] ints = new int[4];
		byte[] bytes = new byte[2];
		boolean[] flags = new boolean[4];

		ByteArrayOutputStream sb = null;

		try {

			int inPre = 0;
			int openLink = -1;
			int inAnchor = 0;
			int placeholderIndex = -1;
			int linkId = -1;
			int pendingBlockEnd = 0;

			Stack listStack = null;
			int listType = -1;

			int opcodeCount = 0;
			// true until the first screen has been filled
			boolean fillingFirstScreen = true;
			int progressStep = 32;

			byte[] selectData = null;
			byte[] selectText = null;
			boolean multiSelect = false;
			boolean selectRequired = false;
			Vector options = null;
			byte defaultOption = -1;
			byte optionIndex = -1;
			int maxOptionWidth = 0;
			int inOption = 0;
			Object[] option = null;

			sb = new ByteArrayOutputStream();

			cardloop: while (true) {
				// closing tags arrive as negative opcodes
				int opcode = readOpcode(dis, args, ints, bytes, flags, null);

				++opcodeCount;

				int opening = (opcode >= 0 ? 1 : 0);

				// True for counts 1 to 63, 128 to 191 and so on, so the memory check and yield run
				// in alternating runs of 64 opcodes.
				if ((opcodeCount & 0x40) == 0) {

					if (BrowserApp.isMemoryLow(1024L) && !app
							.reserveMemory(0, 1) && !app.freeMemory()) {
						break;
					}

					Thread.yield();
				}
				// The first screen is repainted once, as soon as content passes the visible
				// height; after that, progress is reported at growing intervals.
				if (fillingFirstScreen && layout.cursorY > BrowserApp.visibleHeight) {
					if (view != null) {
						view.repaintContent();
					}
					fillingFirstScreen = false;
				} else if (opcodeCount % progressStep == 0) {
					if (cb != null) {

						cb.notifyPage(ibuf.position, pageLength, 0);
					}

					// The interval doubles up to 256: notifications fall at counts 32, 64, 128,
					// 256, 512 and then every 256 after that.
					if (progressStep < 256) {
						progressStep = (progressStep << 1);
					}
				}

				if (opening == 0) {
					opcode = -opcode;
				}
				if (opcode == 0) {
					// PCDATA
					byte[] textBytes = ArrayUtil.readBlock(dis);

					// Empty text and text of one or two spaces is dropped.
					if (textBytes.length == 0
							|| textBytes.length == 1 && textBytes[0] == ' '
							|| textBytes.length == 2 && textBytes[0] == ' '
							&& textBytes[1] == ' ') {
						continue;
					}
					// Outside links and anchors, preformatted text goes straight to layout, while
					// other text waits in sb; inside a link or anchor, text always collects in sb
					// for the label.
					if (openLink == -1 && inAnchor == 0) {
						if (openLink == -1 && inAnchor == 0
								&& inPre == 0) {
							sb.write(textBytes, 0,
									textBytes.length);
						} else if (inPre != 0) {
							layout.appendData(textBytes);
						}
					} else {
						sb.write(textBytes, 0, textBytes.length);
					}
				} else if (inAnchor == 0 && inOption == 0 && openLink == -1
						&& sb.size() > 0) {
					layout.appendData(sb.toByteArray());
					sb.reset();
				}

				// Even opcodes are tag pairs handled by this switch; odd ones go to the switch
				// below.
				if ((opcode & 1) == 0) {
					switch (opcode) {

						case 2:
							inPre = opening;

							break;

						case 4:

							// flags[1] switches to anchor mode, which gathers the text for a
							// button; otherwise a link target is added, and the style bit is
							// turned on only if one was created.
							if (opening != 0) {
								boolean doEmpty = flags[0];
								boolean m_flag = flags[1];
								if (openLink != -1) {
									openLink = -1;
								}

								if (m_flag) {
									inAnchor = 1;
								} else {

									openLink = layout.addLinkTarget(placeholderIndex,
											m_flag, doEmpty, this.page.loadMode, args[0]);
									if (openLink != -1) {

										layout.enableStyleBit();
									}
								}
							} else {
								// Closing: link text from sb is attached to the open link, or an
								// anchor becomes a button labelled with that text; a block end
								// deferred by case 38 is applied now.
								if (openLink != -1) {
									if (sb.size() > 0) {
										layout.appendLinkText(sb.toByteArray(),
												openLink);
									}
									layout.disableStyleBit();
									openLink = -1;
								}
								// see if we need to reset anchor
								if (inAnchor != 0) {
									byte[] anchorTag = ArrayUtil.stringToBytes("wml:anchor");

									layout.addButtonItem(anchorTag, sb.toByteArray(), linkId,
											4, anchorTag);

									inAnchor = 0;
								}
								sb.reset();

								if (pendingBlockEnd != 0) {
									pendingBlockEnd = 0;
									layout.popFont();
								}
							}
							break;

						case 6:
							if (opening != 0) {
								byte[] src = args[0];
								byte[] alt = args[1];
								layout.addImage(src, ints[0], ints[1], flags[0], openLink, alt);
							}
							break;

						case 12:
							if (opening != 0) {
								byte style = bytes[1];
								byte[] ndata = args[2];
								byte[] name = args[3];
								byte[] text = args[4];
								// The data and text attributes stand in for each other; when both
								// are missing, no control is drawn.
								if (ndata == null) {
									ndata = text;
								}
								if (text == null && ndata != null) {
									text = ndata;
								}
								// dont draw it at all for no data
								if (text == null && ndata == null) {
									break;
								}

								// style picks the control: 0 or 1 a text input, 6 nothing, 7 a
								// hidden field, 8 a submit, 2 or 3 a checkable item, anything else
								// a button.
								switch (style) {
									case 0:
									case 1:
										layout.addInput(ndata, name, text, 1,
												ints[2], ints[3], style, linkId,
												placeholderIndex, flags[0], flags[1], flags[2]);
										break;
									case 6: {
										break;
									}
									case 7: {
										layout.addHidden(ndata, name,
												linkId, text);
										break;

									}
									case 8: {
										byte[] imgSrc = args[0];
										byte[] imgAlt = args[1];
										layout.addSubmit(linkId, ndata, text,
												imgSrc, imgAlt, ints[0], ints[1], flags[0]);
										break;
									}
									case 2:
									case 3: {
										boolean getMethod = flags[0];
										layout.addCheckable(ndata, name,
												linkId, getMethod, style,
												text, flags[1], flags[3]);
										break;
									}

									default: {
										layout.addButtonItem(ndata, name,
												linkId, style, text);
										break;
									}
								}
							}
							break;

						case 14: // <select/>
							if (opening != 0) {
								selectData = args[0];
								selectText = args[4];

								if (selectData == null) {
									selectData = selectText;
								}

								multiSelect = flags[0];
								selectRequired = flags[1];

								// An opening select resets the option state; the closing tag
								// builds the list from the collected options and the widest option
								// width.
								options = new Vector();

								defaultOption = -1;
								optionIndex = -1;
								maxOptionWidth = 0;
							} else {
								layout.addSelectList(selectData, selectText, multiSelect, selectRequired, linkId,
										placeholderIndex, defaultOption, options, maxOptionWidth);

								options = null;
							}
							break;

						case 16: // <option/>

							if (opening != 0) {
								inOption = 1;
								optionIndex++;
								option = new Object[3];
								option[1] = args[0];
								option[2] = new Boolean(flags[0]);

								// Only single-select lists keep a default, and it is the first
								// flagged option: if the second of three options is flagged,
								// defaultOption becomes 1.
								if (!multiSelect) {
									if (flags[0] && (defaultOption == -1)) {
										defaultOption = optionIndex;
									}
								}
							} else {
								inOption = 0;

								String optionText = ArrayUtil
										.bytesToString(sb.toByteArray());
								sb.reset();

								// Each option is stored as [text, value, selected flag], and its
								// text width feeds the list's width.
								int txtW = layout.baseFont.stringWidth(optionText);
								if (txtW > maxOptionWidth) {
									maxOptionWidth = txtW;
								}

								option[0] = optionText;

								options.addElement(option);

								option = null;
							}

							break;

						case 18:
							if (opening != 0) {
								byte[] src = args[4];
								byte[] name = args[0];

								// Attributes are copied into locals first, because the inner
								// readOpcode calls overwrite the shared arrays.
								boolean hasFlag = flags[0];
								boolean required = flags[1];
								boolean hasFormat = flags[2];

								int rows = ints[0];

								int cols = ints[1];

								byte[] valueBytes = null;
								if (name == null) {
									name = src;
								}

								int inputType = 18;

								// the value arrives as text up to the closing opcode
								while (true) {
									// If several text blocks arrive before the closing opcode,
									// only the last one is kept as the value.
									byte opCode = readOpcode(dis, args, ints, bytes, flags, null);
									if (opCode == 0) {
										valueBytes = ArrayUtil.readBlock(dis);

									}
									if (opCode == -18) {
										break;
									}

								}
								layout.addInput(name, valueBytes, src, rows,
										cols, -1, inputType,
										linkId, placeholderIndex, hasFlag, required,
										hasFormat);

							}
							break;

						case 26: {
							if (opening == 0) {
								layout.adjustScroll();
								break cardloop;
							} else {

								layout.flushAndMark();
							}

							break;
						}

						case 28: {

							// Attributes are taken before the inner loop clears the shared arrays;
							// the text read before the closing opcode replaces name as the label.
							byte[] ndata = args[0];
							byte[] name = args[1];

							byte[] text = args[4];
							byte style = bytes[0];
							if (ndata == null) {
								ndata = text;
							}

							// the text arrives up to the closing opcode
							while (true) {
								byte opCode = readOpcode(dis, args, ints, bytes, flags, null);
								if (opCode == 0) {
									name = ArrayUtil.readBlock(dis);

								}
								if (opCode == -28) {
									break;
								}

							}
							int controlType = 4;
							if (style == 1) {
								controlType = 5;
							}
							if (opening != 0) {
								layout.addButtonItem(ndata, name, linkId, controlType, text);
							}

							break;
						}

						case 34: {
							byte[] ndata = args[0];

							if (opening != 0 && ndata != null) {
								String valueStr = ArrayUtil
										.bytesToString(ndata);
								layout.addAnchor(valueStr);
							}
							break;
						}

						case 36:
							// Applied for both opening and closing opcodes.
							layout.setBaseColor(ints[0], ints[1]);
							break;

						case 38: {
							if (opening != 0) {
								layout.pushStyle(ints[0]);
							} else {
								// A block end is deferred while a link is open and applied when
								// that link closes in case 4.
								if (openLink != -1) {
									// close the block once the open link ends
									pendingBlockEnd = 1;
								} else {
									layout.popFont();
								}
							}
							break;
						}

						case 40:
							if (opening != 0) {
								layout.pushColor(ints[0], true);
							} else {
								layout.popColor(true);
							}
							break;

						case 44: {
							if (opening != 0) {
								int hasEffect = bytes[1] == 1 ? 1 : 0;
								String templateName = null;
								if (args[1] != null) {
									templateName = ArrayUtil.bytesToString(args[1]);
								}

								layout.addEntry(templateName, hasEffect);
							} else {
								layout.endTag();
							}
							break;
						}

						case 50: {
							dis.readUTF();
							break;
						}

						default:
							break;
					}
				} else {
					switch (opcode) {
						case 1:
							layout.newLine();
							break;

						case 3: {
							if (opening != 0) {
								// A form's id becomes linkId, which links the controls that follow
								// to this form.
								linkId = layout.addForm(args[0], args[1],
										args[2], bytes[0], this.page.loadMode);
							} else {
								// Inside a placeholder, closing a form keeps linkId and adds no
								// line break.
								if (placeholderIndex == -1) {
									linkId = -1;
								}
								if (placeholderIndex == -1) {
									layout.newLine();
								}
							}

							break;
						}

						case 5:
							if (opening != 0) {
								layout.flushLine();
								layout.markFlushed();
								// indent by list nesting depth
								StringBuffer buffer = new StringBuffer(2);
								if (listStack != null) {
									for (int k = 0; k < listStack.size() && k < 4; k++) {
										buffer.append('\u00a0').append('\u00a0');
									}
								}
								layout.appendData(buffer.toString().getBytes("UTF-8"));
							}
							break;

						case 7:
						case 9:
							if (opening != 0) {
								// The current list type is saved before nesting: 9 sets type 1 and
								// 7 sets type 0; closing restores the saved type, and with an
								// empty stack the type becomes -1.
								if (listType >= 0) {
									if (listStack == null) {
										listStack = new Stack();
									}
									listStack.push(new Integer(listType));
								}
								if (opcode == 9) {
									listType = 1;
								} else {
									listType = 0;
								}
							} else {
								if (listStack != null) {
									try {
										listType = ((Integer) listStack.pop()).intValue();
									} catch (Exception ex) {
									}
									if (listStack.empty()) {
										listStack = null;
									}
								} else {
									listType = -1;
								}
							}
							break;

						case 19: {
							if (opening == 0) {
								break;
							}
							// A named command: args[0] is the command name and args[1] its value.
							byte[] ndata = args[0];
							byte[] name = args[1];

							try {
								String tagName = ArrayUtil.bytesToString(ndata);
								if ("sleep_and_jump".equals(tagName)) {
									page.addTimedJump(ArrayUtil
											.bytesToString(name));
									break;
								} else if ("show_site_bar".equals(tagName)) {
									// The site bar takes the page's slot in the view when the page
									// is already there, and is pushed otherwise; the layout height
									// shrinks by the bar's height.
									page.flagBits |= 4;
									String url = ArrayUtil.bytesToString(name);
									int currentIndex = app.findSite(url,
											page);
									if (currentIndex != -1) {
										page.scrollTarget = 0;
										layout.viewHeight = (BrowserApp.screenHeight - BrowserApp.siteBarHeight);

										PageState siteBarPage = app.getSiteBarPage();
										siteBarPage.selectedTab = (byte) currentIndex;
										int index = view.indexOfPage(
												page);
										if (index == -1) {
											view.pushPage(siteBarPage);
										} else {
											view.setPageAt(index, siteBarPage);
										}
									}
									break;
								} else if ("show_model".equals(tagName)) {

									layout.addSpecialBox(ArrayUtil
											.bytesToString(name), app);
									break;
								} else if ("dwurl".equals(tagName)) {
									downloadParams[0] = ArrayUtil
											.bytesToString(name);
									// With download type 0, the download starts right away from
									// the URL; with type 1, dwcookie queues all the collected
									// parameters.
									if (Prefs.downloadType == 0) {
										app.startDownload(downloadParams[0], null);
									}
									break;
								} else if (tagName.equals("dwreferer")) {
									downloadParams[1] = ArrayUtil
											.bytesToString(name);
									break;
								} else if (tagName.equals("dwfilename")) {
									downloadParams[3] = ArrayUtil
											.bytesToString(name);
									break;
								} else if (tagName.equals("dwcookie") && Prefs.downloadType == 1) {
									downloadParams[2] = ArrayUtil
											.bytesToString(name);

									downloadParams[4] = "down:ser";
									app.queueDownload(downloadParams);
									break;
								} else if (tagName.equals("set_para")) {
									ArrayUtil.bytesToString(name);
									break;
								} else if (tagName.toLowerCase().equals(
										"favorec")) {
									String pageUrl = ArrayUtil
											.bytesToString(name);
									CellPainter.addFavorite(pageUrl);
									break;
								} else if (tagName.equals("pt")) {
									String queryStr = ArrayUtil
											.bytesToString(name);
									// "favoinfo" adds two links, each on its own line, with labels
									// taken from uiStrings.
									if (queryStr.toLowerCase().equals(
											"favoinfo")) {
										if (layout != null) {
											byte[] text = ArrayUtil
													.stringToBytes("u:bsu");

											int style = layout.addLinkTarget(
													-1, false, false, (byte) 0,
													text);
											byte[] label = ArrayUtil
													.stringToBytes(WebClient.uiStrings[61]);

											layout.appendLinkText(label, style);

											layout.newLine();

											text = ArrayUtil
													.stringToBytes("u:bsd");

											style = layout.addLinkTarget(
													-1, false, false, (byte) 0,
													text);
											label = ArrayUtil
													.stringToBytes(WebClient.uiStrings[62]);

											layout.appendLinkText(label, style);

											layout.newLine();
										}
									}
								}
							} catch (Exception ee) {
							}

							break;
						}

						case 23:
							layout.newLine();
							break;

						case 27:
							if (opening != 0) {
								layout.addRule();
							}
							break;

						case 41: {
							if (opening != 0) {
								// While a placeholder is open, its index is passed to links,
								// inputs and lists, and form closes keep linkId.
								placeholderIndex = layout.addPlaceholder();
							} else {
								placeholderIndex = -1;
							}
							break;
						}

						case 51: {
							dis.readUTF();
							break;
						}

						default:
							break;
					}
				}

				if (opcode == -1) {
					break;
				}
			} // while loop

		} // outer try

		// exceptions thrown from loop
		catch (Exception ee) {

		} finally {
			// Runs on every exit from the parse, including the memory break and exceptions.
			try {
				if (sb != null) {

					sb.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads one opcode byte; values below 60, negative closing opcodes included, carry no
	 * attributes. Higher values have 60 subtracted and are followed by attribute codes up to a -1
	 * marker: 80 and up fill arg, 60 to 79 ints, 40 to 59 set flags, 20 to 39 bytes, and anything
	 * else reads an int list that is not kept. Out-of-range slots are still read, which keeps the
	 * stream aligned.
	 */
	private static byte readOpcode(DataInputStream dis,
			byte[][] arg,
			int[] ints,
			byte[] bytes,
			boolean[] flags, int[] intList) throws IOException {

		// Cleared on each call so that no attribute carries over from the previous opcode.
		arg[0] = arg[1] = arg[2] = arg[3] = arg[4] = null;
		ints[0] = ints[1] = ints[2] = ints[3] = 0;
		bytes[0] = bytes[1] = 0;
		flags[0] = flags[1] = flags[2] = flags[3] = false;
		intList = null;

		byte opcode = dis.readByte();

		if (opcode < 60) {// No attribute
			return opcode;
		}

		// For example, 64 becomes opcode 4 with attributes, and an attribute code 82 then stores a
		// block in arg[2].
		opcode -= 60;

		// some attributes exist
		while (true) {
			byte attrCode = dis.readByte();

			if (attrCode == -1) {// end marker, so done

				break;
			}

			if (attrCode >= 80) {
				attrCode -= 80;
				// read a byte array
				byte[] block = ArrayUtil.readBlock(dis);
				if (attrCode >= 0 && attrCode < 5) {
					arg[attrCode] = block;
				}
			} else if (attrCode >= 60) {
				attrCode -= 60;
				// read the integers
				int x = dis.readInt();

				if (attrCode >= 0 && attrCode < 4) {
					ints[attrCode] = x;
				}
			} else if (attrCode >= 40) {
				attrCode -= 40;
				if (attrCode >= 0 && attrCode < 4) {
					flags[attrCode] = true;
				}
			} else if (attrCode >= 20) {
				attrCode -= 20;
				// read the byte value
				byte b = dis.readByte();

				if (attrCode >= 0 && attrCode < 2) {
					bytes[attrCode] = b;
				}
			} else {
				// read array of integers
				int count = dis.readInt();
				int temp = 0;

				intList = new int[count];
				for (temp = 0; temp < intList.length; temp++) {
					intList[temp] = dis.readInt();
				}
			}
		}
		return opcode;
	}

	/**
	 * Does nothing after finish or stop has set layout to null.
	 */
	private void flush() {

		if (layout != null) {
			// The title bar reads the page's title as the layout's payload.
			layout.setTitle(ArrayUtil.stringToBytes(page.pageTitle));
			layout.flushPending();
		}
	}

}
