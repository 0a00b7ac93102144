import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageLoader {

	private BrowserApp app = null;

	private PageView v = null;

	private PageState page = null;

	private DataInputStream dis = null;

	private ResponseStream ibuf = null;

	public Callback cb = null;

	private Metrics layout = null;

	private int pageLength = 1;

	private int current = 1;

	private int total = 1;

	private int imagesRead = 0;

	private String[] downloadParams = new String[5];

	public PageLoader(BrowserApp app, PageView v, PageState page, DataInputStream dis,
			ResponseStream ibuf) {
		this.page = page;
		this.dis = dis;
		this.ibuf = ibuf;
		this.app = app;
		this.v = v;
		try {
			this.layout = Metrics.create(this.page);
		} catch (Exception exception) {
		}
	}

	private final void closeInput() {

		try {
			if (dis != null) {

				dis.close();
			}
		} catch (Exception ee) {
		}
	}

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

	private void finish() {
		if (cb != null) {
			cb.notifyPage(0, 1, 2);
		}

		try {

			Thread.sleep(100);

		} catch (Exception ee) {
		} finally {

			flush();
		}

		Thread.yield();

		this.v.requestRepaint();
		this.app.serviceRepaints();

		closeInput();
		layout = null;
	}

	private int fetchPage() {

		NetworkLoader ng = new NetworkLoader(app, v,
				cb, layout, page);
		try {
			InputStream stream = this.ibuf.stream;
			// the address fetched: a timed page keeps its "t:slp:" address in pageUrl
			String url = this.cb.url;
			String charset = this.cb.charset;

			ng.setLimits(512, 4);
			ng.url = url;
			ng.charset = charset;
			ng.requestHeaders = null;
			ng.load(stream);
		} catch (IllegalArgumentException re) {
			return -1;
		} catch (UnsupportedEncodingException uee) {
			return -1;
		} catch (IOException ios) {
			return -1;
		} catch (Exception ex) {
			return -1;
		} finally {
			if (cb != null) {

				cb.showMessage(WebClient.loadingMessages[5]);

				cb.notifyPage(0, 1, 2);
			}

			// ask the image job to shut down and wait until it reports it has stopped
			if (ng.imageJob != null) {

				ng.imageJob.drainState = 1;
				while (ng.imageJob.drainState != 2 && ng.imageJob.isAlive()) {

					try {
						Thread.sleep(400);
						continue;
					} catch (Exception ignored) {
					}

					break;
				}

				Thread.yield();
			}

			page.events = ng.events;
			{
				if (page.events != null && page.events.size() != 0) {
					int n_tags = page.events.size();
					boolean isOnRefresh = false;
					boolean isOnEnterForward = false;
					Attribute onEnterFwAttr = null;
					String redir_url = null;
					for (int i = 0; i < n_tags; i++) {
						Object o = page.events.elementAt(i);
						if (o instanceof Attribute) {
							onEnterFwAttr = (Attribute) o;
							// See if we have a "onenterforward" or "ontimer"
							if ("ontimer".equals(onEnterFwAttr.name)) {
								isOnRefresh = true;
								break;
							} else if ("onenterforward".equals(onEnterFwAttr.name)) {
								if (onEnterFwAttr.index != -1) {
									isOnEnterForward = true;
									break;
								}
								else if (onEnterFwAttr.type == 1) {
									if (onEnterFwAttr.value instanceof Hashtable) {
										// get the values
										ArrayUtil.applyVariables(
												(Hashtable) onEnterFwAttr.value,
												page, 1);
									}
								}
							}
						} // end if
						else if (o instanceof String) {
							String str = (String) o;
							int ddx = str.indexOf('|');
							if (ddx != -1) {
								String st1 = str.substring(0, ddx)
										.toLowerCase();
								String st2 = str.substring(ddx + 1, str
										.length());
								// see if we have a redirection
								if (st1.equals("refresh")) {
									isOnRefresh = true;
									redir_url = st2;
								}
							}
						}
					}// end for
					// try redirection case
					if (isOnEnterForward || isOnRefresh) {

						String dest = null;
						ListItem li = null;
						// the last attribute seen decides the target
						if (onEnterFwAttr != null && onEnterFwAttr.index != -1) {
							try {
								li = (ListItem) page.queue
										.elementAt(onEnterFwAttr.index);
								dest = ArrayUtil.bytesToString((byte[]) li.values.elementAt(0));
								// resolve against the current URL
								dest = ArrayUtil.resolveUrl(this.cb.url, dest);
								// prepend the card's timer delay in seconds
								if (null != ng) {
									if (ng.timerSeconds != -1 && dest != null) {
										if (isOnRefresh) {
											dest = new StringBuffer().append(
													ng.timerSeconds).append(';')
													.append(dest)
													.toString();
										}
									}
								}
							} catch (Exception e) {
							}
						} else if (redir_url != null) {
							dest = redir_url;
						}
						try {

							if (dest != null && dest.length() > 0
									&& cb != null) {

								cb.referer = cb.url;
								cb.url = dest;
								cb.retryPending = isOnRefresh;
								cb.reloadPending = isOnEnterForward;
								cb.formNames = null;
								cb.formValues = null;
								cb.method = 0;
								// get the post fields
								if (li != null) {
									cb.method = li.flags[0];
									String[][] ps = new String[2][];
									ArrayUtil.readPostFields(ps, page,
											onEnterFwAttr.index, 0);

									cb.formNames = ps[0];
									cb.formValues = ps[1];
								}
							}
						} catch (Exception ee) {
						}
					}// end go redirection
				}
			} // end GoTo redirection
			if (cb != null) {

				cb.headerCache = ng.responseHeaders;
			}

			ng.release();
			ng.buffer = null;
			if (ng.variables != null) {
				ng.variables.clear();
			}
			ng.variables = null;
			if (ng.requestHeaders != null) {
				ng.requestHeaders.clear();
			}
			ng.requestHeaders = null;
			if (ng.forms != null) {
				ng.forms.clear();
			}
			ng.forms = null;

			ng.events = null;
			ng.input = null;
			System.gc();
			System.gc();
		}

		return -1;
	}

	public final int processStream(boolean convertCharset) {

		try {
			try {

				if (page.imageTotal > 0) {

					this.total = page.imageTotal;
				}

				do {
					// read response code 1st
					int responseCode = dis.readInt();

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

							WebClient.parseBuffer.ensureCapacity(this.pageLength << 1);

							layout.init(this.pageLength, this.total);

							parseCards();

						} catch (Exception e) {
						}
						if (this.v != null) {
							this.v.requestRepaint();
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
						int idx = 0;
						try {

							// read the chunk

							chunkLen = dis.readInt();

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

							if (!app.reserveMemory(
									(chunkLen << 1) + 30240,
									1)
									&& BrowserApp.isMemoryLow(chunkLen + 20240)) {

								// couldn't cache it, discard it
								dis.skip(chunkLen);
							} else {
								idx = ibuf.position;

								byte[] data = ArrayUtil.readAll(
										dis, chunkLen, -1);

								Image img = Image.createImage(data,
										0, chunkLen);

								layout.attachImage(srcName, img);
							}
						} catch (OutOfMemoryError oom) {

							app.freeMemory();

						} catch (Exception e) {
							// skip the rest of a partially read image
							try {

								if (idx != 0 && chunkLen != 0) {
									int diff = ((idx + chunkLen) - ibuf.position);
									if (diff > 0) {

										ibuf.skip(diff);
									}
								}
							} catch (Exception ex) {

							}
						} finally {

							ArrayUtil.releaseBuffer();
						}
						if (v != null) {
							v.requestRepaint();
						}
					} else {
						break;
					}

				} while (true);

			} // try
			catch (Exception ie) {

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

	public final void stop() {
		if (cb != null) {

			cb.notifyPage(0, 1, 2);
		}

		flush();

		if (this.v != null) {
			this.v.requestRepaint();
		}

		this.layout = null;
	}

	private final Object readElement(int inElementType, int codesExpected) {
		int n = 0;
		int elementType = 0;
		int[] len = null;
		boolean hasSubElements = false;
		MenuItem item = null;

		try {

			elementType = this.dis.readUnsignedShort();

			if (elementType >= 10000 && elementType < 30000) {

				hasSubElements = true;

				n = dis.readUnsignedShort();

				len = new int[n];

				// read the sizes of data blocks
				for (int ii = 0; ii < n; ii++) {
					len[ii] = dis.readInt();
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
					for (; n++ < noTags;) {
						li = readNode();
						if (li.type == 3000)
						{
							optTag = li.text;
						} else if (li.type == 3005) {
							optVal = li.text;
						}
						li.data = null;
						li.name = null;
						li.href = null;
						li.target = null;
						li.text = null;
						li.value = null;
						li = null;
					}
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
					n--;
					if (element != null && element instanceof MenuItem && n == 1) {

						length = len[n];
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

	public static final Object[] decodeFields(byte[] data,
			int offset) {

		int index = offset;
		int type = 0;
		int count = 0;
		int itemLen = 0;
		int total = 0;

		byte[] buf = data;

		int[] codes = {3001, 3002, 4003};
		Object[] result = new Object[codes.length];

		// first 2-bytes are always header
		index += 2;

		// get the number of elements
		count = ArrayUtil.readShort(buf, index);

		index += 2;

		// index of next data
		index = index + (count << 2);
		Object value = null;

		// for each element
		for (int ii = 0; ii < count; ii++) {
			value = null;

			// read the code
			type = ArrayUtil.readShort(buf, index);
			index += 2;

			// read the element
			if (type >= 0 && type < 1000) {
				// read a byte
				value = new Integer(buf[index]);

				++index;
			} else if (type >= 1000 && type < 2000) {
				// read a short
				value = new Integer((short) ArrayUtil.readShort(buf, index));
				index += 2;
			} else if (type >= 2000 && type < 3000) {
				value = new Integer(ArrayUtil.readInt(buf, index));
				index += 4;
			} else if (type >= 3000 && type < 4000) {
				// read a utf string
				Object[] ss = ArrayUtil.readUtf(buf,
						index);
				index += ((Integer) ss[1]).intValue();
				value = ss[0];
				ss = null;
			} else if (type >= 4000 && type < 5000) {
				// read a byte array
				itemLen = ArrayUtil.readInt(buf, index);

				index += 4; // int length

				// read the binary data
				byte[] b1 = new byte[itemLen];
				ArrayUtil.copyBytes(buf, index, b1);

				index += itemLen;

				value = b1;
			} else if (type >= 10000 && type < 20000) {
				int blocks = ArrayUtil.readShort(buf, index);

				// skip the short
				index += 2;

				total = 0;
				for (int x = 0; x < blocks; x++) {
					itemLen = ArrayUtil.readInt(buf, index);
					// skip the int
					index += 4;

					total += itemLen;
				}

				byte[] b1 = new byte[total];

				ArrayUtil.copyBytes(buf, index, b1);

				// set index to next item
				index = index + b1.length;
				value = b1;
			} else if (type >= 20000 && type < 30000) {
				int blocks = ArrayUtil.readShort(buf, index);

				// skip the short
				index += 2;

				total = 0;
				for (int x = 0; x < blocks; x++) {
					itemLen = ArrayUtil.readInt(buf, index);
					// skip the int
					index += 4;

					total += itemLen;
				}

				byte[] b1 = new byte[total];

				ArrayUtil.copyBytes(buf, index, b1);

				// set index to next item
				index = index + b1.length;
				value = b1;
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

	private final MenuItem readNode() {

		MenuItem li = new MenuItem();
		try {
			readValue(-1, li);
		} catch (Exception ie) {

		}
		return li;
	}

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
			String temp = dis.readUTF();
			if (item != null) {
				item.text = temp;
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
			int curStyle = -1;
			int inAnchor = 0;
			int caAlign = -1;
			int linkId = -1;
			int pendingBlockEnd = 0;

			Stack listStack = null;
			int listType = -1;

			int i = 0;
			// true until the first screen has been filled
			boolean fillingFirstScreen = true;
			int progressStep = 32;

			byte[] selectData = null;
			byte[] selectText = null;
			boolean multiSelect = false;
			boolean inputTag = false;
			Vector slist = null;
			byte selectToggle = -1;
			byte select_index = -1;
			int caLineWidth = 0;
			int inOption = 0;
			Object[] option = null;

			sb = new ByteArrayOutputStream();

			cardloop: while (true) {
				// closing tags arrive as negative opcodes
				int len = readOpcode(dis, args, ints, bytes, flags, null);

				++i;

				int validByte = (len >= 0 ? 1 : 0);

				if ((i & 0x40) == 0) {

					if (BrowserApp.isMemoryLow(1024L) && !app
							.reserveMemory(0, 1) && !app.freeMemory()) {
						break;
					}

					Thread.yield();
				}
				if (fillingFirstScreen && layout.cursorY > BrowserApp.visibleHeight) {
					if (v != null) {
						v.requestFullRepaint();
					}
					fillingFirstScreen = false;
				} else if (i % progressStep == 0) {
					if (cb != null) {

						cb.notifyPage(ibuf.position, pageLength, 0);
					}

					if (progressStep < 256) {
						progressStep = (progressStep << 1);
					}
				}

				if (validByte == 0) {
					len = -len;
				}
				if (len == 0) {
					// PCDATA
					byte[] textBytes = ArrayUtil.readBlock(dis);

					if (textBytes.length == 0
							|| textBytes.length == 1 && textBytes[0] == ' '
							|| textBytes.length == 2 && textBytes[0] == ' '
							&& textBytes[1] == ' ') {
						continue;
					}
					if (curStyle == -1 && inAnchor == 0) {
						if (curStyle == -1 && inAnchor == 0
								&& inPre == 0) {
							sb.write(textBytes, 0,
									textBytes.length);
						} else if (inPre != 0) {
							layout.appendData(textBytes);
						}
					} else {
						sb.write(textBytes, 0, textBytes.length);
					}
				} else if (inAnchor == 0 && inOption == 0 && curStyle == -1
						&& sb.size() > 0) {
					layout.appendData(sb.toByteArray());
					sb.reset();
				}

				if ((len & 1) == 0) {
					switch (len) {

						case 2:
							inPre = validByte;

							break;

						case 4:

							if (validByte != 0) {
								boolean doEmpty = flags[0];
								boolean m_flag = flags[1];
								if (curStyle != -1) {
									curStyle = -1;
								}

								if (m_flag) {
									inAnchor = 1;
								} else {

									curStyle = layout.appendRecord(caAlign,
											m_flag, doEmpty, this.page.loadMode, args[0]);
									if (curStyle != -1) {

										layout.enableStyleBit();
									}
								}
							} else {
								if (curStyle != -1) {
									if (sb.size() > 0) {
										layout.addDataAt(sb.toByteArray(),
												curStyle);
									}
									layout.disableStyleBit();
									curStyle = -1;
								}
								// see if we need to reset anchor
								if (inAnchor != 0) {
									byte[] dummy = ArrayUtil.stringToBytes("wml:anchor");

									layout.addButtonItem(dummy, sb.toByteArray(), linkId,
											4, dummy);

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
							if (validByte != 0) {
								byte[] src = args[0];
								byte[] alt = args[1];
								layout.addImage(src, ints[0], ints[1], flags[0], curStyle, alt);
							}
							break;

						case 12:
							if (validByte != 0) {
								byte style = bytes[1];
								byte[] ndata = args[2];
								byte[] name = args[3];
								byte[] text = args[4];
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

								switch (style) {
									case 0:
									case 1:
										layout.addInput(ndata, name, text, 1,
												ints[2], ints[3], style, linkId,
												caAlign, flags[0], flags[1], flags[2]);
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
										byte[] b1 = args[0];
										byte[] b2 = args[1];
										layout.addSubmit(linkId, ndata, text,
												b1, b2, ints[0], ints[1], flags[0]);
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
							if (validByte != 0) {
								selectData = args[0];
								selectText = args[4];

								if (selectData == null) {
									selectData = selectText;
								}

								multiSelect = flags[0];
								inputTag = flags[1];

								slist = new Vector();

								selectToggle = -1;
								select_index = -1;
								caLineWidth = 0;
							} else {
								layout.addSelectList(selectData, selectText, multiSelect, inputTag, linkId,
										caAlign, selectToggle, slist, caLineWidth);

								slist = null;
							}
							break;

						case 16: // <option/>

							if (validByte != 0) {
								inOption = 1;
								select_index++;
								option = new Object[3];
								option[1] = args[0];
								option[2] = new Boolean(flags[0]);

								if (!multiSelect) {
									if (flags[0] && (selectToggle == -1)) {
										selectToggle = select_index;
									}
								}
							} else {
								inOption = 0;

								String optionText = ArrayUtil
										.bytesToString(sb.toByteArray());
								sb.reset();

								int txtW = layout.baseFont.stringWidth(optionText);
								if (txtW > caLineWidth) {
									caLineWidth = txtW;
								}

								option[0] = optionText;

								slist.addElement(option);

								option = null;
							}

							break;

						case 18:
							if (validByte != 0) {
								byte[] src = args[4];
								byte[] name = args[0];

								boolean hasFlag = flags[0];
								boolean hasFlagE = flags[1];
								boolean hasFormat = flags[2];

								int max_len = ints[0];

								int result_type = ints[1];

								byte[] valueptr = null;
								if (name == null) {
									name = src;
								}

								int flag = 18;

								// the value arrives as text up to the closing opcode
								while (true) {
									byte opCode = readOpcode(dis, args, ints, bytes, flags, null);
									if (opCode == 0) {
										valueptr = ArrayUtil.readBlock(dis);

									}
									if (opCode == -18) {
										break;
									}

								}
								layout.addInput(name, valueptr, src, max_len,
										result_type, -1, flag,
										linkId, caAlign, hasFlag, hasFlagE,
										hasFormat);

							}
							break;

						case 26: {
							if (validByte == 0) {
								layout.adjustScroll();
								break cardloop;
							} else {

								layout.flushAndMark();
							}

							break;
						}

						case 28: {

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
							if (validByte != 0) {
								layout.addButtonItem(ndata, name, linkId, controlType, text);
							}

							break;
						}

						case 34: {
							byte[] ndata = args[0];

							if (validByte != 0 && ndata != null) {
								String valueStr = ArrayUtil
										.bytesToString(ndata);
								layout.addAnchor(valueStr);
							}
							break;
						}

						case 36:
							layout.setBaseColor(ints[0], ints[1]);
							break;

						case 38: {
							if (validByte != 0) {
								layout.pushStyle(ints[0]);
							} else {
								if (curStyle != -1) {
									// close the block once the open link ends
									pendingBlockEnd = 1;
								} else {
									layout.popFont();
								}
							}
							break;
						}

						case 40:
							if (validByte != 0) {
								layout.pushColor(ints[0], true);
							} else {
								layout.popColor(true);
							}
							break;

						case 44: {
							if (validByte != 0) {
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
					switch (len) {
						case 1:
							layout.newLine();
							break;

						case 3: {
							if (validByte != 0) {
								linkId = layout.addLink(args[0], args[1],
										args[2], bytes[0], this.page.loadMode);
							} else {
								if (caAlign == -1) {
									linkId = -1;
								}
								if (caAlign == -1) {
									layout.newLine();
								}
							}

							break;
						}

						case 5:
							if (validByte != 0) {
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
							if (validByte != 0) {
								if (listType >= 0) {
									if (listStack == null) {
										listStack = new Stack();
									}
									listStack.push(new Integer(listType));
								}
								if (len == 9) {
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
							if (validByte == 0) {
								break;
							}
							byte[] ndata = args[0];
							byte[] name = args[1];

							try {
								String tagName = ArrayUtil.bytesToString(ndata);
								if ("sleep_and_jump".equals(tagName)) {
									page.addMessage(ArrayUtil
											.bytesToString(name));
									break;
								} else if ("show_site_bar".equals(tagName)) {
									page.flagBits |= 4;
									String url = ArrayUtil.bytesToString(name);
									int currentIndex = app.findSite(url,
											page);
									if (currentIndex != -1) {
										page.offset = 0;
										layout.viewHeight = (BrowserApp.screenHeight - BrowserApp.siteBarHeight);

										PageState favo = app.getSiteBarPage();
										favo.selectedTab = (byte) currentIndex;
										int index = v.indexOfPage(
												page);
										if (index == -1) {
											v.pushPage(favo);
										} else {
											v.setPageAt(index, favo);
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
									if (queryStr.toLowerCase().equals(
											"favoinfo")) {
										if (layout != null) {
											byte[] text = ArrayUtil
													.stringToBytes("u:bsu");

											int style = layout.appendRecord(
													-1, false, false, (byte) 0,
													text);
											byte[] historyData = ArrayUtil
													.stringToBytes(WebClient.uiStrings[61]);

											layout.addDataAt(historyData, style);

											layout.newLine();

											text = ArrayUtil
													.stringToBytes("u:bsd");

											style = layout.appendRecord(
													-1, false, false, (byte) 0,
													text);
											historyData = ArrayUtil
													.stringToBytes(WebClient.uiStrings[62]);

											layout.addDataAt(historyData, style);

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
							if (validByte != 0) {
								layout.addRule();
							}
							break;

						case 41: {
							if (validByte != 0) {
								caAlign = layout.addPlaceholder();
							} else {
								caAlign = -1;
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

				if (len == -1) {
					break;
				}
			} // while loop

		} // outer try

		// exceptions thrown from loop
		catch (Exception ee) {

		} finally {
			try {
				if (sb != null) {

					sb.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private static byte readOpcode(DataInputStream dis,
			byte[][] arg,
			int[] len,
			byte[] byteptr,
			boolean[] e, int[] len2) throws IOException {

		arg[0] = arg[1] = arg[2] = arg[3] = arg[4] = null;
		len[0] = len[1] = len[2] = len[3] = 0;
		byteptr[0] = byteptr[1] = 0;
		e[0] = e[1] = e[2] = e[3] = false;
		len2 = null;

		byte opcode = dis.readByte();

		if (opcode < 60) {// No attribute
			return opcode;
		}

		opcode -= 60;

		// some attributes exist
		while (true) {
			byte b1 = dis.readByte();

			if (b1 == -1) {// end marker, so done

				break;
			}

			if (b1 >= 80) {
				b1 -= 80;
				// read a byte array
				byte[] b2 = ArrayUtil.readBlock(dis);
				if (b1 >= 0 && b1 < 5) {
					arg[b1] = b2;
				}
			} else if (b1 >= 60) {
				b1 -= 60;
				// read the integers
				int x = dis.readInt();

				if (b1 >= 0 && b1 < 4) {
					len[b1] = x;
				}
			} else if (b1 >= 40) {
				b1 -= 40;
				if (b1 >= 0 && b1 < 4) {
					e[b1] = true;
				}
			} else if (b1 >= 20) {
				b1 -= 20;
				// read the byte value
				byte b = dis.readByte();

				if (b1 >= 0 && b1 < 2) {
					byteptr[b1] = b;
				}
			} else {
				// read array of integers
				int l = dis.readInt();
				int temp = 0;

				len2 = new int[l];
				for (temp = 0; temp < len2.length; temp++) {
					len2[temp] = dis.readInt();
				}
			}
		}
		return opcode;
	}

	private void flush() {

		if (layout != null) {
			// The title bar reads the page's title as the layout's payload.
			layout.setTitle(ArrayUtil.stringToBytes(page.pageTitle));
			layout.flushPending();
		}
	}

}
