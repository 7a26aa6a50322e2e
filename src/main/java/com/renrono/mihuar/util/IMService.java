/*
 * Runs an Android service that holds one XMPP connection over TLS on port 5222 and stores received
 * chat messages in a local SQLite store through ItemDAO. All state is static, so other classes
 * call the static methods directly. onStartCommand must run first: it reads the host and domain
 * from the intent, builds the shared configuration and opens the DAO. setServiceConnection must
 * supply the callback object before logoin is called. logoin connects and logs in on a background
 * thread, reporting each stage to that callback and retrying some failures, and each incoming chat
 * message then passes through setprocessMessage.
 */
package com.renrono.mihuar.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class IMService extends Service {
	/**
	 * Set to the service instance in onCreate.
	 */
	private static Context context;
	public static XMPPTCPConnection XMPPConnection;
	private static String Account;
	private static String Password;
	/**
	 * Replaced with a fresh connection on every login attempt; setPresence and setprocessMessage
	 * always act on whichever connection was created last.
	 */
	public static XMPPTCPConnection connection;
	static ConnectionConfiguration config;
	static ItemDAO idao;
	private static ChatListener chat_listener;
	private static SQLiteChangeListener sqliteLinstener;
	private int SERVER_PORT = 5222;
	static ServiceConnection serverlistener = null;
	static String SERVER_HOST;
	static String SERVER_NAME;
	/**
	 * Counts consecutive failed attempts that ended unauthenticated; shared by every login thread,
	 * and reset to 0 after a successful login or once the limit is passed.
	 */
	private static int loginRetries = 0;
	@Override
	public void onCreate() {
		super.onCreate();
		showlog("start service ...");
				
		SmackAndroid.init(this);
		// Registered before any connection exists so that receipt elements in incoming stanzas are
		// parsed into DeliveryReceipt objects.
		ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", 
				new DeliveryReceipt.Provider());
		ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts", 
				new DeliveryReceiptRequest.Provider());
		context = this;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showlog("onStartCommand");
		// The host and domain come only from the start intent; logoin does nothing while either is
		// still null.
		SERVER_HOST = intent.getStringExtra("openfireHost");
		SERVER_NAME = intent.getStringExtra("openfiewDomain");
		
		SmackConfiguration.DEBUG_ENABLED = false;
		// PLAIN is placed at position 0 of Smack's mechanism list; with the security mode set to
		// required, the connection must negotiate TLS before authenticating.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		config = new ConnectionConfiguration(SERVER_HOST, SERVER_PORT);
		config.setReconnectionAllowed(true); 
		config.setSendPresence(true);
		config.setDebuggerEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		// This connection is never connected here; logoin builds its own from the same config.
		connection = new XMPPTCPConnection(config);
		
		idao = new ItemDAO(this);
		// The ready callback fires only if setServiceConnection was called before the service
		// started.
		if (serverlistener != null)
		serverlistener.isready();
		// If the process is killed, the system restarts the service and delivers the same intent
		// again, so the host extras are read again.
		return Service.START_REDELIVER_INTENT;
		}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
		}
	/**
	 * Returns at once and does all network work on a new thread. Needs onStartCommand to have set
	 * config and idao, and needs a non-null serverlistener.
	 */
	public static void logoin(final String openfireID, final String openfirePassword) {
		if (SERVER_HOST != null && SERVER_NAME != null) {
		showlog(openfireID);
		if (openfireID != null && openfirePassword != null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Create a connection
					try {
						connection = new XMPPTCPConnection(config);
						showlog("SERVER_HOST:"+SERVER_HOST);
						showlog("SERVER_NAME:"+SERVER_NAME);
						connection.connect();
						// Receipt and chat listeners are attached after connect but before login,
						// so messages that arrive right after authentication are already handled.
						DeliveryReceiptManager.getInstanceFor(connection).addReceiptReceivedListener(new ReceiptReceivedListener() {
				            @Override
				            public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
				            	showlog("onReceiptReceived:"+fromJid);
				            	showlog("onReceiptReceived:"+toJid);
				            	showlog("onReceiptReceived:"+receiptId);
				            }
				        });
						ChatManager cm = ChatManager.getInstanceFor(connection);
						cm.addChatListener(new ChatManagerListener() {
							public void chatCreated(Chat chat, boolean createLocally) {
								showlog("chatCreated");
									chat.addMessageListener(new MessageListener() {
							        public void processMessage(Chat chat, Message message) {
							        showlog("processMessage");
							        // Every message in any chat, whether it was opened locally or
							        // by the peer, goes to setprocessMessage on Smack's listener
							        // thread.
							        setprocessMessage(chat,message);
							        }
							      });
							    }
							});
						serverlistener.prepareConnection();
						// Waits 1000 ms between the prepareConnection and isConnect callbacks.
						Thread.sleep(1000);
						serverlistener.isConnect();
						// Prepares the DAO for this user before authenticating.
						idao.setInitTable(openfireID);
						connection.login(openfireID, openfirePassword);
						serverlistener.isLogin(openfireID);	
						loginRetries = 0;
					    // Availability is sent only after login has succeeded and the retry count
					    // has been cleared.
					    setPresence(0);
						} 
					catch (SmackException e) {
							e.printStackTrace();
							showlog("SmackException");
							if (connection.isAuthenticated()) {
								String isConnectUserName = connection.getUser().split("@")[0];
								// Compares the local part of the logged-in JID; for example,
								// "alice@host/res" gives "alice". A different user causes a
								// disconnect and a fresh login thread; for the same user the
								// exception is only logged.
								if ( isConnectUserName.compareTo(openfireID) != 0) {
									showlog("change user old user:" + isConnectUserName + ", new user :" + openfireID);
									try {
										serverlistener.failLogin();
										connection.disconnect();
										logoin(openfireID,openfirePassword);
									} catch (org.jivesoftware.smack.SmackException.NotConnectedException e1) {
										e1.printStackTrace();
										logoin(openfireID,openfirePassword);
									}
								}
							} else {
								// Not authenticated: reset the connection and retry, twice at most.
								try {
									connection.disconnect();
									serverlistener.failLogin();
									// Trace: the first failure makes the count 1 and retries, the
									// second makes it 2 and retries, and the third makes it 3,
									// clears it and stops.
									if (++loginRetries <= 2)
										logoin(openfireID,openfirePassword);
									else
										loginRetries = 0;
								} catch (org.jivesoftware.smack.SmackException.NotConnectedException e1) {
									e1.printStackTrace();
								}
							}
					
						} catch (IOException e) {
							e.printStackTrace();
							showlog("IOException");
							// I/O and XMPP errors report failure without retrying and leave
							// loginRetries unchanged.
							serverlistener.failLogin();
						} catch (XMPPException e) {
							e.printStackTrace();
							showlog("XMPPException");
							serverlistener.failLogin();
						}
					  catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
		}}}
	/**
	 * Codes 0 to 3 send available presence with no mode, chat, dnd or away. Code 4 appears
	 * invisible, and code 5 goes offline.
	 */
	public static void setPresence(int code) throws SmackException.NotConnectedException {
		Presence presence;
		if (connection != null) {
			// Codes outside 0 to 5, or a null connection, send nothing.
			switch (code) {
			case 0:
				presence = new Presence(Presence.Type.available);
				connection.sendPacket(presence);
				Log.v("state", "在線");
				break;
			case 1:
				presence = new Presence(Presence.Type.available);
				presence.setMode(Presence.Mode.chat);
				connection.sendPacket(presence);
				Log.v("state", "设置Q我吧");
				System.out.println(presence.toXML());
				break;
			case 2:
				presence = new Presence(Presence.Type.available);
				presence.setMode(Presence.Mode.dnd);
				connection.sendPacket(presence);
				Log.v("state", "设置忙碌");
				System.out.println(presence.toXML());
				break;
			case 3:
				presence = new Presence(Presence.Type.available);
				presence.setMode(Presence.Mode.away);
				connection.sendPacket(presence);
				Log.v("state", "设置离开");
				System.out.println(presence.toXML());
				break;
			case 4:
			    // Code 4 sends a directed unavailable presence with a fixed packet ID to each
			    // roster entry, then to the user's own bare JID.
			    Roster roster = connection.getRoster();
			    Collection<RosterEntry> entries = roster.getEntries();
			    for (RosterEntry entry : entries) {
			        presence = new Presence(Presence.Type.unavailable);
			        presence.setPacketID("ID_NOT_AVAILABLE");
			        presence.setFrom(connection.getUser());
			        presence.setTo(entry.getUser());
			        connection.sendPacket(presence);
			        System.out.println(presence.toXML());
			    }
			    presence = new Presence(Presence.Type.unavailable);
			    presence.setPacketID("ID_NOT_AVAILABLE");
			    presence.setFrom(connection.getUser());
			    // Stripping the resource addresses every resource of the same account.
			    presence.setTo(StringUtils.parseBareAddress(connection.getUser()));
			    connection.sendPacket(presence);

				Log.v("state", "设置隐身");
				break;
			case 5:
				// An unaddressed unavailable presence is broadcast by the server, but the
				// connection itself stays open.
				presence = new Presence(Presence.Type.unavailable);
				connection.sendPacket(presence);
				Log.v("state", "设置离线");
				break;
			}
		}
	}
	/**
	 * Callbacks for login stages; apart from isready, they are called from the login thread rather
	 * than the main thread.
	 */
	public interface ServiceConnection {
		void prepareConnection();
		void isConnect();
		void isLogin(String mihuaID);
		void failLogin();
		void isready();
		void onReceiptReceived(String fromJid, String toJid, String receiptId);
		}
	/**
	 * The time passed in is the local clock at receipt, in milliseconds.
	 */
	public interface ChatListener {
		public void OnProcessMessage(Chat from,Message message,long time);
	}
	public interface SQLiteChangeListener {
		public void notifyMsgChange( Message message);
	}
	
	public static void setServiceConnection(ServiceConnection listener) {
		serverlistener = listener;
		return ;
	}
	static void showlog(String string) {
		Log.d("service", string);
	}
	public static void setChatListener(ChatListener listener)
	{
		chat_listener = listener;
		return ;
	}
	/**
	 * Notifies the chat listener, stores the message under a tag for the conversation, marks it
	 * with status 1 and then notifies the SQLite listener. Uses the current connection to find the
	 * logged-in user.
	 */
	@SuppressWarnings("deprecation")
	public static void setprocessMessage(Chat chat,Message message)
	{
		Calendar c = Calendar.getInstance();
		long timestamp = c.getTimeInMillis();
		// The chat listener hears every message, including ones whose body is later rejected.
		if (chat_listener != null) {
			chat_listener.OnProcessMessage(chat, message, timestamp);
		}
		//do SQLite
		String s = message.getTo().split("@")[0];
		String FromUserName = message.getFrom().split("@")[0];
		// Everything before the last "@" of the full JID: "alice@host/res" gives "alice".
		String loginuser = connection.getUser().substring(0, connection.getUser().lastIndexOf("@"));
		try {
			// For example, user alice receiving from bob gives the tag "alice@@bob".
			String pri_tag = loginuser+"@@"+FromUserName;
			// The body must be a JSON object with "content" and "type" strings; if either key is
			// missing, a JSONException is printed and nothing is stored.
			JSONObject MessageBody = new JSONObject(message.getBody());
			String body = MessageBody.getString("content");
			String subject = MessageBody.getString("type");
			
			if (body != null) {
				setSqliteMessage(pri_tag,FromUserName,null,body,subject,message.getPacketID(),timestamp);
				// Status 1 is set by packet ID right after the insert, and the SQLite listener is
				// told only if that update returns true.
				Boolean b = IMService.idao.setMsgStatus(message.getPacketID(),1);
				if (b) {
					showlog("read: "+body);
					if (sqliteLinstener != null) {
						showlog("sqliteLinstener sqliteLinstene ");
						sqliteLinstener.notifyMsgChange(message);
					}else {
						showlog("sqliteLinstener null ");
					}
				}
			}
		} catch (NullPointerException e) {
			// messages without a body are ignored
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Delegates to the DAO without a null check, so the service must already have started.
	 */
	public static boolean sendMessageStatus(String PacketID, int status) {
		
		return idao.setMsgStatus(PacketID, status);
	}
	public static boolean setPhotoTmp(String UrlTag ,byte[] bitmapByte) {
		return IMService.idao.setPhotoTmp(UrlTag,bitmapByte);
	}
	public static void setSQLiteChangeListener(SQLiteChangeListener linstener)
	{
		sqliteLinstener = linstener;
	}
	public static void setSqliteMessage(String Tag,String userName,String usericon,String message,String subject,String packetid,long time) {
		idao.InsertMessage( Tag,userName,usericon, message, subject, packetid, time);
	}
	/**
	 * Returns an empty list, not null, before the DAO exists.
	 */
	public static ArrayList<Map<String, Object>> queryLastMessage() {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (idao != null) {
			list = idao.queryLastMessage();
		}
		return list;
	}
	/**
	 * Has no DAO null guard, unlike the delete and size methods below.
	 */
	public static ArrayList<Map<String, Object>> getAllMessage( String tag ) {
		return idao.ListAllMessage( tag );
	}
	public static void delSqliteMessage(String packetid) {
		if (idao != null) {
			idao.queryDeleteMessage( packetid );
		}
	}
	public static void delSqlitePrivateRoom(String priTag) {
		if (idao != null) {
			idao.queryDeletePrivateRoom( priTag );
		}
	}
	public static void setImageMsgSize(int w , int h) {
		if (idao != null) {
			idao.setMaxSize( w , h );
		}
	}
	public static String getAccount() {
		return Account;
	}
	public static ItemDAO getIDAO() {
		return IMService.idao;
	}
	public static void setSQLFirend(String userid ,String user_jid ,String user_name,String user_photo,String sex,String sign,String userName)
	{
		idao.InsertFirendData( userid, user_jid, user_name, user_photo, sex, sign,  userName);
		return ;
	}
	public static Map<String, String> getFirendData(String id) {
		Map<String, String> data = IMService.idao.SearchFirendDataFromOpenfireID(id);
		return data;
	}
	/**
	 * Reads every stored friend row for the account and passes each row's columns back through
	 * setSQLFirend in that method's parameter order.
	 */
	public static void initFirend(String account)
	{
		ArrayList<Map<String, Object>> data = IMService.idao.ListAllFirend(account);
		for(int i=0;i<data.size();i++) {
			String userid = (String) data.get(i).get("mihua_id");
			String user_jid= (String) data.get(i).get("mihua_jid");
			String user_name= (String) data.get(i).get("mihua_username");
			String user_photo= (String) data.get(i).get("mihua_photo");
			String sex= (String) data.get(i).get("mihua_sex");
			String sign= (String) data.get(i).get("mihua_sign");
			String userName= (String) data.get(i).get("openfire_id");
			setSQLFirend(userid ,user_jid ,user_name,user_photo,sex,sign,userName);
		}
	}
}
