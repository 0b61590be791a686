/*
 * Bridges a native game layer to Google Play Games services. Commands arrive as JSON strings in
 * ReceiveMessageProcess, and results and events go back as JSON strings through
 * PluginManager.nativeOnMessageResult, keyed by CallFunctionKey. Sign-in runs through a GameHelper
 * that init(context, ClientID) builds; its listener reports the login and any invitation the app
 * was opened with. startQuickGame resets the shared match fields, creates or joins a real-time
 * room, and starts a loop that every 500 ms steps mGameState through the random, begin, active and
 * done stages. The room and message listeners fill mParticipantsState, every stage reads it, and
 * closeRoom clears it together with the room id.
 */
package com.brirotro.pluginmgr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrilio.eulertrail.R;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds all sign-in and match state, and the host drives it through the
 * PluginListener callbacks: lifecycle, activity results, permission results and message strings.
 */
public class PluginPlayGames implements PluginListener {
	public static final String TAG = "PlayGooglePlugin";
	/**
	 * Request codes for the Play Games screens opened with startActivityForResult;
	 * onActivityResult switches on them to decide how a match continues.
	 */
	final static int RC_SELECT_PLAYERS = 10000;
	final static int RC_INVITATION_INBOX = 10001;
	final static int RC_WAITING_ROOM = 10002;
	/**
	 * Request codes for the runtime permission prompt; onRequestPermissionsResult maps each code
	 * back to the action that was waiting for GET_ACCOUNTS and READ_PHONE_STATE.
	 */
	final int LOGIN_PER = 100000;
	final int LOGINSTART_PER = 100001;
	final int MULTIPLAY_PER = 100002;
	
    /**
     * Cast to Activity wherever it is used (startActivityForResult, window flags, runOnUiThread,
     * permission calls), so the context passed in must be an Activity.
     */
    Context _context = null;
    /**
     * Only init(context, ClientID) creates it, and most methods dereference it without a null
     * check, so that call must come before sign-in or any match.
     */
    protected GameHelper mHelper;
    protected GameHelper.GameHelperListener mHelperListener; 
    protected OnInvitationReceivedListener mOnInvitationReceivedListener = null;
    
	/**
	 * Progress of one peer, stored in ParticipantState.headway. The values are ordered, so tests
	 * such as headway >= Random.getValue() mean "has reached at least this stage", and 0 marks a
	 * peer as gone while its record stays in the map.
	 */
	enum ParticipantsEnum
	{
		Dead(0),
		Match(1),     
		Random(2),
		Begin(3),
		Active(4),
		Done(5);
		
		private int value;
		ParticipantsEnum( final int value ) { this.value = value; }
		public int getValue() { return value; }
	}
    /**
     * Uptime in milliseconds at which the current waiting stage began; the monitor loop measures
     * the 20000 ms match timeout and the 4000 ms stage timeouts from it.
     */
    long mGameTimer = 0;
    /**
     * Starts at WaitingForMatch; any value at or above EndNone makes the monitor loop close the
     * room (except for EndStop) and end.
     */
    protected PlayGameState mGameState = PlayGameState.WaitingForMatch;
    /**
     * Volatile because the monitor thread's while condition reads it while UI-thread callbacks
     * such as closeRoom set it.
     */
    protected volatile boolean mGameExit = false;
    /**
     * Cleared when a RecvStageRandom reports more players than the map holds, and set again by
     * connectedParticipant once enough peers are known; WaitingForBegin can only end before its
     * timeout while it is true.
     */
    protected boolean mGameStart;
	/**
	 * Fetched in startQuickGame, then read by getConnectivityStatus during the Active stage.
	 */
	ConnectivityManager connectivityManager = null;
    
    /**
     * Set once the room connects and nulled by closeRoom, onLeftRoom and DisConnect; the message
     * paths treat null as "no room" and return early.
     */
    String mRoomId = null;
    /**
     * The local player's participant id inside the current room, which differs from the player id;
     * it is used to leave the local player out of peer loops.
     */
    String mMyId = null;
    String mIncomingInvitationId = null;
    ArrayList<Participant> mParticipants = null;
    /**
     * Peer records keyed by participant id. startQuickGame creates the map, while closeRoom,
     * onLeftRoom and DisConnect set it to null, and the room listeners leave any room that arrives
     * while it is null. Once mMyId is known, the local player is never added.
     */
    Map<String, ParticipantState> mParticipantsState = null;
    int[] mStage = new int[3];
    /**
     * True while the waiting-room screen from showWaitingRoom is open. It stops the
     * RC_WAITING_ROOM result from being handled after RecvStageRandom has already closed that
     * screen and moved on.
     */
    boolean mShowRoom;
    /**
     * Static; onDisconnectedFromRoom sets it so that closeRoom does not call leave on a room that
     * has already dropped, and startQuickGame clears it.
     */
    static boolean mGameLeave;
    /**
     * mMyRandom is this device's random value for the random stage, and mGameSeed starts equal to
     * it and is only ever lowered to smaller values seen from peers.
     */
    int mMySeed;
    int mGameSeed;
    int mMyRandom;
    /**
     * Largest Size any peer has reported in RecvStageRandom; it is compared with the map size to
     * decide mGameStart.
     */
    int mParticipantsCount;
    
	protected RoomUpdateListener mRoomUpdateListener;
	protected RoomStatusUpdateListener mRoomStatusUpdateListener;
	protected RealTimeMessageReceivedListener mRealTimeMessageReceivedListener;

    /**
     * Only stores the context; no listener or helper exists until init runs.
     */
    public PluginPlayGames(Context context) {
        _context = context;
    }
    
	/**
	 * Builds the sign-in, invitation, room, room-status and message listeners but no GameHelper;
	 * init(context, ClientID) calls this before it creates the helper.
	 */
	@Override
	public void init(Context context ) {
        _context = context;
        
		mHelperListener = new GameHelper.GameHelperListener() {
			@Override
			public void onSignInFailed() {
				// On a failed sign-in, signs out, shows a short toast and reports LogInFailed to
				// the native side.
				mHelper.signOut();
	            Toast.makeText(_context, "Sign in Failed", Toast.LENGTH_SHORT).show();
				
	            JSONObject json_send = new JSONObject();
	            try {
					json_send.put("CallFunctionKey", "LogInFailed");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			@Override
			public void onSignInSucceeded() {
				// Invitations can only be listened for through a connected API client, so the
				// listener is registered here rather than in init.
				Games.Invitations.registerInvitationListener(mHelper.getApiClient(), mOnInvitationReceivedListener);				
				
		        // Reports LogIn with the account's email, player name and picture as GameHelper
		        // returns them.
		        JSONObject json_send = new JSONObject();
		        try {
					json_send.put("CallFunctionKey", "LogIn");
					json_send.put("EMail", mHelper.GetEmail());
					json_send.put("PlayerName", mHelper.GetPlayerName());
					json_send.put("PlayerPic", mHelper.GetPlayerPic());

				} catch (JSONException e) {
					e.printStackTrace();
				}
		        PluginManager.nativeOnMessageResult(json_send.toString());		        		        
		        
				// A non-null invitation id from the helper means sign-in carried a pending
				// invitation; it is reported with the inviter's display name, or "..." when there
				// is no inviter.
				if(mHelper.getInvitationId() != null ) {
					String alias = "...";
					Participant inviter = mHelper.getInvitation().getInviter(); 
					if( inviter != null )
						alias = inviter.getDisplayName();
					
					JNIInvitationStarted(alias, mHelper.getInvitationId()); 
				}
			}
		};

		
    	// Passes each invitation arriving while signed in to the native side, with the same "..."
    	// fallback for the inviter's name; removals are passed on by id alone.
    	mOnInvitationReceivedListener = new OnInvitationReceivedListener() {			
			@Override
			public void onInvitationReceived(Invitation invitation) {
				String alias = "...";
				Participant inviter = invitation.getInviter(); 
				if( inviter != null )
					alias = inviter.getDisplayName();
				
				JNIInvitationReceived(alias, invitation.getInvitationId());
			}
			@Override
			public void onInvitationRemoved(final String invitationId) {
				JNIInvitationRemoved(invitationId);    	
			}
		};
        
		mRoomUpdateListener = new RoomUpdateListener() {
			@Override
			public void onRoomCreated(int statusCode, Room room) {
				// A failed create releases the keep-screen-on flag that startQuickGame set, and
				// showGameError ends the match (EndDisconnect if the state was still at or below
				// Active) and closes the room.
				if(statusCode != GamesStatusCodes.STATUS_OK) {
					stopKeepingScreenOn();
					showGameError();
				}
				else {
					// A successful create or join opens the waiting room, unless showWaitingRoom
					// decides the room is stale and leaves it.
					showWaitingRoom(room);
				}
			}
			@Override
			public void onJoinedRoom(int statusCode, Room room) {
				if(statusCode != GamesStatusCodes.STATUS_OK) {
					stopKeepingScreenOn();
					showGameError();
				}
				else
					showWaitingRoom(room);
			}
			@Override
			public void onRoomConnected(int statusCode, Room room) {
				// On a failed connect only the screen flag is released; updateRoom still runs in
				// either case.
				if(statusCode != GamesStatusCodes.STATUS_OK)
					stopKeepingScreenOn();
				updateRoom(room);
			}

			@Override
			public void onLeftRoom(int statusCode, String roomId) {
				// Room fields are cleared only if they are still set, but JNICloseRoom is sent
				// every time, so the native side hears about every leave callback.
				if( mRoomId != null ) {
					mRoomId = null;
					mParticipantsState = null;
					mParticipants = null;
				}
				JNICloseRoom();
			}
		};
		
		mRoomStatusUpdateListener = new RoomStatusUpdateListener() {
			@Override
			public void onConnectedToRoom(Room room) {
				// A room that connects after the 20 s match timeout, or after closeRoom has nulled
				// the state map, is left at once instead of being adopted.
				if( mGameState == PlayGameState.EndTimeout || mParticipantsState == null ) {
					Games.RealTimeMultiplayer.leave(mHelper.getApiClient(), mRoomUpdateListener, room.getRoomId());
					return;
				}
				
				mRoomId = room.getRoomId();
				mParticipants = room.getParticipants();
				// The room's participant id for the current player is what peers use as
				// SendUserID, so it is stored here rather than the player id.
				mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(mHelper.getApiClient()));
				Log.d(TAG, "Room ID: " + mRoomId);
				Log.d(TAG, "My ID " + mMyId);
				Log.d(TAG, "<< CONNECTED TO ROOM>>");
				
                String playerId;
                // Placeholder alias kept if the local participant is not found in the room's list.
                String myAlias = "Me~!";
                for(Participant p : mParticipants) {
                	playerId = p.getParticipantId();
                    if( playerId.equals(mMyId) ) {
                    	myAlias = p.getDisplayName();
                    }
                }
	            // Tells the native side the local participant id and alias, together with the room
	            // id just stored.
	            JNIInitPlayer(mMyId, myAlias);
			    updateRoom(room);
			}
			
			@Override
			public void onDisconnectedFromRoom(Room room) {
				// Marks the room as dropped so that closeRoom will not try to leave it, and
				// releases the screen flag.
				mGameLeave = true;
				stopKeepingScreenOn();
			}
			
			@Override
			public void onP2PConnected(String participantId) {
				// complete is true, so a peer first seen through a P2P connect may be sent data
				// right away.
				connectedParticipant(participantId, true);
			}
			
			@Override
			public void onP2PDisconnected(String participantId) {
				// The peer is marked Dead, but its record and bit stay in the map.
				disconnectedParticipant(participantId);
			}
			
			@Override
			public void onPeerDeclined(Room room, List<String> participantIds) {
			}
			
			@Override
			public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
				updateRoom(room);
			}
			
			@Override
			public void onPeerJoined(Room room, List<String> participantIds) {
				updateRoom(room);
			}
			
			@Override
			public void onPeerLeft(Room room, List<String> participantIds) {
			}
			
			@Override
			public void onPeersConnected(Room room, List<String> participantIds) {
				updateRoom(room);
			}
			
			@Override
			public void onPeersDisconnected(Room room, List<String> participantIds) {
			}
			
			@Override
			public void onRoomAutoMatching(Room room) {
				updateRoom(room);
			}
			
			@Override
			public void onRoomConnecting(Room room) {
				updateRoom(room);
			}
		};
		
		// Receives peer messages. Each message is checked here and then parsed in
		// RecvMessageProcess.
		mRealTimeMessageReceivedListener = new RealTimeMessageReceivedListener() {
			@Override
			public void onRealTimeMessageReceived(RealTimeMessage message) {
				// Messages are dropped when no room is active, when the sender is unknown or Dead,
				// or when Param.SendUserID in the payload does not match the sender id reported by
				// the transport.
				if( mRoomId == null ) return;
				
				String participantId = message.getSenderParticipantId();
				// A first message from an unseen peer creates its record with dosend false, so
				// nothing is sent to it until a later updateRoom finds the record and enables
				// sending.
				connectedParticipant(participantId, false);
				ParticipantState ps = mParticipantsState.get(participantId);
				if( ps == null || ps.headway == ParticipantsEnum.Dead.getValue() ) {
					return;
				}
				byte[] buf = message.getMessageData();
				if( buf == null || !isSentBy(buf, participantId) ) {
					return;
				}
		        // Stamps the sender's record with the receive time before the payload is handled.
		        ps.timer = SystemClock.uptimeMillis();
                RecvMessageProcess(buf);
			}
		};
	}
	
	/**
	 * Entry point the host calls before anything else: builds the listeners, then a GameHelper
	 * bound to the Activity context and the given client id.
	 */
	public void init(Context context, int ClientID) {
		// The listeners must exist before GameHelper.setup receives mHelperListener.
		// onSignInSucceeded also registers the invitation listener built here.
		init(context);
		
		// The cast throws ClassCastException if the context is not an Activity.
		mHelper = new GameHelper((Activity)_context, ClientID);
		mHelper.setup(mHelperListener);
	}

	@Override
    public void onResume() {
    }
    
    /**
     * Pausing while the match is Active turns it into EndStop; on its next tick the monitor loop
     * stops without calling closeRoom.
     */
    @Override
    public void onPause() {	
    	if( mGameState.getValue() == PlayGameState.Active.getValue() )
    		mGameState = PlayGameState.EndStop;
    }
    
    @Override
    public void onDestroy(){	
    	
    }    
    
    /**
     * Handles results from the Play Games screens. Branches that start or resume a match return
     * before the helper sees the result; every other result then goes to mHelper.onActivityResult.
     * The method returns false on every path.
     */
    @Override
    public boolean onActivityResult (int requestCode, int resultCode, Intent intent){
		switch ( requestCode ){
		// 9004 is the request code for the leaderboard and achievement screens. Reconnect-required
		// signs out and reports google_disconnect; a cancel tries Login again, and reports
		// google_disconnect if that throws SecurityException.
		case 9004: 
			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
			{
                mHelper.signOut2();
                
                JSONObject json_send = new JSONObject();
                try {
                	json_send.put("CallFunctionKey", "google_disconnect");
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
                
                PluginManager.nativeOnMessageResult(json_send.toString());
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				try
				{
					Login();
				}
				catch(SecurityException e)
				{
	                mHelper.signOut2();
	                
	                JSONObject json_send = new JSONObject();
	                try {
	                	json_send.put("CallFunctionKey", "google_disconnect");
	    			} catch (JSONException e1) {
	    				e1.printStackTrace();
	    			} 
	                PluginManager.nativeOnMessageResult(json_send.toString());
				}
			}
			break;
			
		// With OK from the player picker, mode 1 creates a room that invites the chosen players.
		// Any other result reports InvitationClosed and falls through to the helper.
		case RC_SELECT_PLAYERS:
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Starting game (select players OK).");
				startQuickGame(1, intent);	
				return false;
			}
            else {
            	JNIInvitationClosed();
            }
			break;

		// With OK from the inbox, mode 2 joins the room of the accepted invitation; startQuickGame
		// reads that invitation from the intent extras itself.
		case RC_INVITATION_INBOX:
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Starting game (invitation inbox OK).");
				Bundle extras = intent.getExtras();
				Invitation invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
				startQuickGame(2, intent);
				return false;
			}
            else {
            	JNIInvitationClosed();
            }
			break;

		case RC_WAITING_ROOM:
			// When RecvStageRandom has already closed the waiting room and started the random
			// stage, mShowRoom is false and this late result is ignored.
			if( !mShowRoom ) return false;
			mShowRoom = false; 
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Starting game (waiting room returned OK).");
				// The waiting room finished normally, so the random-exchange stage starts from
				// here.
				waitingRoomResult();
				return false;
			}
			else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM){
				Log.d("onActivityResult", "responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM");
				// The user left the room: leave it, set EndUnusual so the monitor loop stops, and
				// tell the native side.
				closeRoom();
				mGameState = PlayGameState.EndUnusual;
				JNICloseRoom();
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				Log.d("onActivityResult", "responseCode == Activity.RESULT_CANCELED");
				closeRoom();
		        JNICloseRoom();
				mGameState = PlayGameState.EndNone;
			}
			else if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
				// Disconnects and signs out the helper, then reports google_disconnect to the
				// native side.
				mHelper.disconnect();
				//default signout
				mHelper.signOut();
		        
				JSONObject json_send = new JSONObject();
                try {
                	json_send.put("CallFunctionKey", "google_disconnect");
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}                
                PluginManager.nativeOnMessageResult(json_send.toString());
			}
			else {
				// Any other result ends the match as EndNone and reports CloseRoom to the native
				// side.
				Log.d("onActivityResult", "responseCode == None");
				mGameState = PlayGameState.EndNone;
		        JNICloseRoom();
			}
			break;
		}
		
		// Reached for every request code except the early returns above, including codes this
		// class does not know.
		mHelper.onActivityResult(requestCode, resultCode, intent);
		
		return false;
    }

    /**
     * Answers the native side's connection query. When not signed in, both helper sign-out paths
     * run and google_disconnect1 is reported; when signed in, google_logout_popup is reported
     * instead.
     */
    public void CheckConnection()
    {
    	
        if (mHelper.isSignedIn() == false)
        {
            mHelper.signOut();
            mHelper.signOut2();
            JSONObject json_send = new JSONObject();
            try {
            	json_send.put("CallFunctionKey", "google_disconnect1");
			} catch (JSONException e) {
				e.printStackTrace();
			}          
            PluginManager.nativeOnMessageResult(json_send.toString());
        }
        else
        {
            JSONObject json_send = new JSONObject();
            try {
				json_send.put("CallFunctionKey", "google_logout_popup");
			} catch (JSONException e) {
				e.printStackTrace();
			}
            PluginManager.nativeOnMessageResult(json_send.toString());
        }
        
    }
    
	/**
	 * Dispatches one JSON command from the native side on its CallFunction field. Names it does
	 * not know are ignored, and malformed JSON only prints a stack trace.
	 */
	@Override
	public void ReceiveMessageProcess(String strData) {

		JSONObject json,json_send;
		try {
			json = new JSONObject(strData);
            // optString returns "" for a missing key rather than null, so a command without
            // CallFunction passes the null check and matches no branch.
            String callFunc = json.optString("CallFunction");
            
            if( callFunc != null ) {
                if (callFunc.equals("LoginStart"))
                {
                	// Login, LoginStart and StartQuickGame go through the permission wrappers,
                	// which on API 23 and up may show a prompt and continue later in
                	// onRequestPermissionsResult.
                	LoginStartPermission();
                }
                else if (callFunc.equals("Login"))
                {
                	LoginPermission();
                }
                else if (callFunc.equals("Logout"))
                {
                	LogOut();
                }
                else if (callFunc.equals("StartQuickGame"))
                {
            		QuickGamePermission();
                }
                else if (callFunc.equals("ShowLeaderBoard"))
                {
                	// No isSignedIn check is made here; a SecurityException from the API client
                	// becomes signOut2 plus google_disconnect_leaderboard.
                	try
                	{
                		((Activity)_context).startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), 9004);
                	}
                	catch(SecurityException e)
                	{
		                mHelper.signOut2();
		                
		                json_send = new JSONObject();
		                try {
		                	json_send.put("CallFunctionKey", "google_disconnect_leaderboard");
		    			} catch (JSONException e1) {
		    				e1.printStackTrace();
		    			} 
		                PluginManager.nativeOnMessageResult(json_send.toString());
                	}
                }
                else if (callFunc.equals("ShowSingleLeaderBoard"))
                {
                    // Does nothing while signed out; Key selects the leaderboard to show.
                    if (mHelper.isSignedIn())
                    {
                        String key = json.optString("Key"); 
                        ((Activity)_context).startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mHelper.getApiClient(), key), 9004);
                    }
                }                
                else if (callFunc.equals("SetLeaderBoard"))
                {
                    if (mHelper.isSignedIn())
                    {
                        String key = json.optString("Key"); 
                        // optInt gives 0 when Score is missing, so a score of 0 is submitted in
                        // that case.
                        int score = json.optInt("Score");
                        Games.Leaderboards.submitScore(mHelper.getApiClient(), key, score);
                    }
                }    
                else if (callFunc.equals("GameService_ShowAchievements"))
                {
                	try
                	{
	                    // Achievements open only when signed in; a SecurityException is reported
	                    // as google_disconnect_achi after signOut2.
	                    if (mHelper.isSignedIn())
	                    {
	                    	((Activity)_context).startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), 9004);
	                    }
                	}
                	catch(SecurityException e)
                	{
		                mHelper.signOut2();
		                
		                json_send = new JSONObject();
		                try {
		                	json_send.put("CallFunctionKey", "google_disconnect_achi");
		    			} catch (JSONException e1) {
		    				e1.printStackTrace();
		    			} 
		                PluginManager.nativeOnMessageResult(json_send.toString());
                	}
                }    
                else if (callFunc.equals("GameService_SetAchievements"))
                {
                    if (mHelper.isSignedIn())
                    {
                    	// The achievement id is read from Param.Achievements and unlocked only
                    	// while still signed in.
                    	JSONObject param = json.optJSONObject("Param");
                    	String AchievementsID = param.optString("Achievements");
			  
                		if( mHelper.isSignedIn() )
			        Games.Achievements.unlock(mHelper.getApiClient(), AchievementsID);
                    }
                }
                
                else if (callFunc.equals("StartFriendsGame"))
                {
                		startFriendsGame();
                }
                
                else if (callFunc.equals("StartInvitationGame"))
                {
                		startInvitationGame();
                }
                
                else if (callFunc.equals("SendData"))
                {
                	if( mParticipants != null )
                	{
	                    String playerId;
	                    for(Participant p : mParticipants) 
	                    {
	                    	playerId = p.getParticipantId();
	                    	if( !playerId.equals(mMyId) )
	                    	{
	                        	// The whole command string is forwarded; -1 has all 32 bits set,
	                        	// so the bitone filter in sendData lets every peer through.
	                        	sendData(-1, strData);
	                    	}
	                    }                         		
                	}
                }    
                else if (callFunc.equals("CloseRoom"))
                {
                	// Leaves the room through closeRoom, which also stops the monitor loop.
                	closeRoom();
                }             
                else if (callFunc.equals("DisConnect"))
                {
                	// Like CloseRoom, but also clears the room fields and sets mGameExit here,
                	// whether or not a room was open.
                	closeRoom();
                	mGameExit = true;
					mRoomId = null;
					mParticipantsState = null;
					mParticipants = null;
                }                
                else if (callFunc.equals("DisConnectParticipant"))
                {
                }
                
               
                else if (callFunc.equals("CheckConnection"))
                {
                	CheckConnection();
                }
                else if (callFunc.equals("GetDisplayName"))
                {
                    // Looks up the display name for participant ID; when it is not found the reply
                    // uses a made-up name, e.g. Math.random() 0.4321 gives "One Line King4321".
                    String id = json.optString("ID"); 
                    String name = "One Line King"+(int)(Math.random() * 10000);
                    if( mParticipants != null ) {
        	            for(Participant p : mParticipants) {
        	                String playerId = p.getParticipantId();
        	                if( playerId.equals(id) ) {
        	                	name = p.getDisplayName();
        	                }
        	            }
                    }
        			
        			json_send = new JSONObject();
        	        try {
						// Always replies with Displayname, echoing the ID together with the
						// resolved name.
						json_send.put("CallFunctionKey", "Displayname");
	        			json_send.put("ID", id);
	        			json_send.put("Name", name);
					} catch (JSONException e) {
						e.printStackTrace();
					}
        			PluginManager.nativeOnMessageResult(json_send.toString());
        			
                 }
                 
           	
            }
        } 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
    public boolean ReceiveMessageProcessBool(String strData) {
    	return false;
    }
	
	@Override
    public String ReceiveMessageProcessString(String strData) {
        return null;
    }

 	@Override
    public int ReceiveMessageProcessInt(String strData) {
	    return 0;
	} 
	
	@Override
	public String getName() {
		return "PluginPlayGames";
	}
	
	@Override
	public String getSDKVersion() {
		// Reports the Play services version integer from resources as a string, or "" when there
		// is no context.
		String result = "";
            if(_context != null)
                result = _context.getResources().getInteger(R.integer.google_play_services_version)+ "";

		return result;
	}
	
	@Override
	public void onStart() {
		// The helper exists only after init(context, ClientID), hence the null check.
		if( mHelper != null )
			mHelper.onStart((Activity)_context);
	}
	
	@Override
	public void onStop() {
		if( mHelper != null )
			mHelper.onStop();
		
        // Every stop sets EndStop, even outside a match; a running monitor loop then ends without
        // closing the room, and startQuickGame resets the state to WaitingForMatch.
        mGameState = PlayGameState.EndStop;
	}

    /**
     * Branches in order: if no connection attempt is running, start interactive sign-in; if one is
     * running and not signed in, signOut2 and restart it; if one is running and already signed in,
     * report LogIn with the account fields directly.
     */
    public void Login()
    {
    	if( mHelper != null && !mHelper.isConnecting() ) {			 
    		mHelper.beginUserInitiatedSignIn();
    	}
    	else if( mHelper != null && mHelper.isSignedIn() == false ) {
    		mHelper.signOut2();
    		mHelper.beginUserInitiatedSignIn();
    	} 
    	else if( mHelper != null && mHelper.isSignedIn() ) {
            JSONObject json_send = new JSONObject();
            try {
				json_send.put("CallFunctionKey", "LogIn");
				json_send.put("EMail", mHelper.GetEmail());
				json_send.put("PlayerName", mHelper.GetPlayerName());
				json_send.put("PlayerPic", mHelper.GetPlayerPic());

			} catch (JSONException e) {
				e.printStackTrace();
			}
            PluginManager.nativeOnMessageResult(json_send.toString());
    	}
    }
    
    /**
     * Acts only while a connection attempt is in progress (a null helper also does nothing). Then
     * it starts interactive sign-in if not yet signed in, or reports LogIn directly if already
     * signed in.
     */
    public void LoginStart()
    {
    	if( mHelper != null && !mHelper.isConnecting() )
    		return;

    	if( mHelper != null && mHelper.isSignedIn() == false ) {
    		mHelper.beginUserInitiatedSignIn();
    	}
    	else if( mHelper != null && mHelper.isSignedIn() ) {
            JSONObject json_send = new JSONObject();
            try {
				json_send.put("CallFunctionKey", "LogIn");
				json_send.put("EMail", mHelper.GetEmail());
				json_send.put("PlayerName", mHelper.GetPlayerName());
				json_send.put("PlayerPic", mHelper.GetPlayerPic());

			} catch (JSONException e) {
				e.printStackTrace();
			}
            PluginManager.nativeOnMessageResult(json_send.toString());
    	}
    }
    
    /**
     * Signs out through both helper paths and reports LogOut; when not signed in, nothing is sent.
     */
    public void LogOut()
	{
		if( mHelper != null && mHelper.isSignedIn() ) {
			mHelper.signOut();
			mHelper.signOut2();  
            JSONObject json_send = new JSONObject();
            try {
				json_send.put("CallFunctionKey", "LogOut");
			} catch (JSONException e) {
				e.printStackTrace();
			}
            PluginManager.nativeOnMessageResult(json_send.toString());
		}
	}
    
    /**
     * Opens the invitation inbox; the choice comes back under RC_INVITATION_INBOX.
     */
    public void startInvitationGame() {
		Intent intent = Games.Invitations.getInvitationInboxIntent(mHelper.getApiClient());
        ((Activity)_context).startActivityForResult(intent, RC_INVITATION_INBOX);
    }
    
    public void startFriendsGame(){
		// The opponent picker allows exactly one opponent (minimum 1, maximum 1); the choice comes
		// back under RC_SELECT_PLAYERS.
		Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(mHelper.getApiClient(), 1, 1);
        ((Activity)_context).startActivityForResult(intent, RC_SELECT_PLAYERS);
    }
    
    /**
     * Starts a match in one of three modes: 0 auto-matches one random opponent, 1 invites the
     * players picked in the selection screen, 2 accepts an invitation from the inbox; intent is
     * only read for modes 1 and 2. All per-match fields are reset first, so a new call throws away
     * earlier match state.
     */
    private void startQuickGame(int playmode, Intent intent) {
		mMyId = null;
		Random random = new Random();
		// A fresh random value for this device. It is broadcast in the random stage and is also
		// the starting value that waitingToBegin lowers to the smallest random seen.
		mMyRandom = random.nextInt();
		mGameState = PlayGameState.WaitingForMatch;
		mGameSeed = mMyRandom;
		mGameExit = false;
		mGameStart = true;
		mGameLeave = false;
		mGameTimer = SystemClock.uptimeMillis();
		mParticipants = null;
		// A non-null map is what lets the room listeners adopt the room; while it is null they
		// leave any room they are handed.
		mParticipantsState = new HashMap<String, ParticipantState>();
		mParticipantsCount = 0;
		
		// Stored for getConnectivityStatus, which the monitor loop calls during the Active stage.
		connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
        switch (playmode) {
        	case 0:
        		final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
        		// Auto-match criteria for exactly one opponent with exclusive bit mask 0; every
        		// mode sets variant 2.
        		Bundle am = RoomConfig.createAutoMatchCriteria(MIN_OPPONENTS, MAX_OPPONENTS, 0);
        		RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
        		roomConfigBuilder.setAutoMatchCriteria(am);
        		roomConfigBuilder.setVariant(2);
        		RoomConfig roomConfig = roomConfigBuilder.build();
        		Games.RealTimeMultiplayer.create(mHelper.getApiClient(), roomConfig);
        		keepScreenOn();
        		break;
        		
	       	case 1:
				final ArrayList<String> invitees = intent.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
	    		RoomConfig.Builder roomConfigBuilder2 = makeBasicRoomConfigBuilder();
	    		roomConfigBuilder2.addPlayersToInvite(invitees);
	    		roomConfigBuilder2.setVariant(2);
	    		Games.RealTimeMultiplayer.create(mHelper.getApiClient(), roomConfigBuilder2.build());
	    		keepScreenOn();

	    	case 2:
				final Bundle extras = intent.getExtras();
				final Invitation inv = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
				// Joining is skipped when the invitation or its id is missing, but keepScreenOn
				// still runs.
				if( inv != null && inv.getInvitationId() != null ) {
			        RoomConfig.Builder roomConfigBuilder3 = RoomConfig.builder(mRoomUpdateListener);
		    		roomConfigBuilder3.setInvitationIdToAccept(inv.getInvitationId())
		            	.setMessageReceivedListener(mRealTimeMessageReceivedListener)
		            	.setRoomStatusUpdateListener(mRoomStatusUpdateListener);
		    		roomConfigBuilder3.setVariant(2);
		    		Games.RealTimeMultiplayer.join(mHelper.getApiClient(), roomConfigBuilder3.build());
				}
	    		
	    		keepScreenOn();
        		break;
        }
        
		// The monitor thread runs until mGameExit is set. Every 500 ms it posts one evaluation to
		// the UI thread, so the stage logic runs on the same thread as the room callbacks.
		Thread thread = new Thread(new Runnable() {
			 public void run() {
				 while( mGameExit == false ) {
					try {
		                Thread.sleep(500);
				    } catch (InterruptedException e) {
		                e.printStackTrace();
				    }					 
					
					// Thread.interrupted() also clears the flag, so an interrupt skips one
					// evaluation and the loop continues.
					if( !Thread.interrupted() ) {
						((Activity)_context).runOnUiThread(new Runnable() {
							public void run() {
								long timer = SystemClock.uptimeMillis();
								int alive = 0, ready = 0;
								
								if( mParticipantsState != null ) {
							        // From WaitingForRandom onward, a live peer whose room status
							        // is left or unresponsive is marked Dead through
							        // disconnectedParticipant.
							        if( mParticipants != null && mGameState.getValue() >= PlayGameState.WaitingForRandom.getValue() ) {
								        String strId;
								        for(Participant p : mParticipants) {
								            strId = p.getParticipantId();
								            if( mMyId != null && mMyId.equals(strId) )
								                continue;
								            ParticipantState ps = mParticipantsState.get(strId); 
							            	if( ps != null && ps.headway != ParticipantsEnum.Dead.getValue() ){
								        		int nStatus = p.getStatus();
								        		// participant has left or stopped responding
								        		if( nStatus == Participant.STATUS_LEFT || nStatus == Participant.STATUS_UNRESPONSIVE )  
								            		disconnectedParticipant(strId);
							            	}
								        }
								    }
									
									// alive counts non-Dead peers and ready counts those that have
									// reached the stage the local state is waiting for. For
									// example, in WaitingForBegin with one peer at Begin and one
									// at Random, alive is 2 and ready is 1.
									for(String strId : mParticipantsState.keySet()) { 
							            ParticipantState ps = mParticipantsState.get(strId); 
							            if( ps.headway != ParticipantsEnum.Dead.getValue() ){
							            	alive++;
							            		
									        if( mGameState == PlayGameState.WaitingForRandom ) {
									        	if( ps.headway >= ParticipantsEnum.Random.getValue() ) {
									        		ready ++;
									        	}
									        }
									        else if( mGameState == PlayGameState.WaitingForBegin ) {
									        	if( ps.headway >= ParticipantsEnum.Begin.getValue() ) {
									        		ready++;
									        	}
									        }
									        else if( mGameState == PlayGameState.Active ) {
										        if( ps.headway == ParticipantsEnum.Done.getValue() )
									        		ready++;
									        } 
								        }
									}
								}
						        if( mGameState == PlayGameState.WaitingForMatch ) {
						        	// If no room has connected and been through the waiting room
						        	// 20000 ms after startQuickGame, the match ends as EndTimeout.
						        	if( timer - mGameTimer > 20000 ) {
				    		        	Log.d("Play Games", "nativeMultiState timeout!!!");
						        		mGameState = PlayGameState.EndTimeout;
						        	}
						        }
						        else if( mGameState == PlayGameState.WaitingForRandom ) {
						        	// Moves on once every live peer has sent its random value, or
						        	// after 4000 ms either way; alive > 0 keeps an empty map from
						        	// counting as all ready.
						        	if( (alive > 0 && alive == ready) || (timer - mGameTimer > 4000) ) {
						        		waitingToBegin();
						            }
						        }
						        else if( mGameState == PlayGameState.WaitingForBegin ) {
						        	// Needs mGameStart as well; if the 4000 ms timeout fires with
						        	// no live peer the match ends as EndNoParticipant, and
						        	// otherwise it becomes Active and MultiActive is sent.
						        	if( (alive > 0 && alive == ready && mGameStart) || (timer - mGameTimer > 4000) ) {
						        		if( alive == 0 ) {
						        			mGameState = PlayGameState.EndNoParticipant;
						        		}
						        		else {
						        			mGameState = PlayGameState.Active;
						        			
					        	            JSONObject json_send = new JSONObject();
					        	            try {
												json_send.put("CallFunctionKey", "MultiActive");
											} catch (JSONException e) {
												e.printStackTrace();
											}
					        	            
						        	        PluginManager.nativeOnMessageResult(json_send.toString());
						        		}
						        	}
								}
						        else if( mGameState == PlayGameState.Active ) {
						        	// Becomes Done once every live peer has sent RecvStageDone;
						        	// with no live peers, alive and ready are both 0, so Done
						        	// follows at once.
						        	if( alive == ready )
					        			mGameState = PlayGameState.Done;
						        }
						        
						        if( mGameState == PlayGameState.Active ) {
						        	// Losing Wi-Fi or mobile data during the Active stage ends the
						        	// match as EndDisconnect.
						        	if( getConnectivityStatus() == false ) {
						        		mGameState = PlayGameState.EndDisconnect;
						        	} 
						        }
						        
						        // The current state value and live-peer count go to the native
						        // side on every tick.
						        JNIMultiState(mGameState, alive);
						        
						        // Any end state stops the loop after this tick; EndStop is the one
						        // end state that leaves the room open.
						        if( mGameState.getValue() >= PlayGameState.EndNone.getValue() ) {
						        	if( mGameState != PlayGameState.EndStop )
						        		closeRoom();
							        
						        	mGameExit = true;
						        }
							}
						});
					}
				 }
				 
        	     Log.d(TAG, "Thread End");
			}
		});

		thread.start();
    }

	/**
	 * Shared builder for modes 0 and 1 that wires the room, message and status listeners; mode 2
	 * builds the same wiring inline.
	 */
	private RoomConfig.Builder makeBasicRoomConfigBuilder() {
		return RoomConfig.builder(mRoomUpdateListener)
            .setMessageReceivedListener(mRealTimeMessageReceivedListener)
            .setRoomStatusUpdateListener(mRoomStatusUpdateListener);
    }

	/**
	 * Leaves rooms that arrive after the timeout, after the state was cleared, or with an id other
	 * than the current room. Otherwise it opens the waiting room with minPlayersToStart at
	 * Integer.MAX_VALUE, so the screen offers no early start, marks it open and tells the native
	 * side.
	 */
	void showWaitingRoom(Room room) {	
		if( mGameState == PlayGameState.EndTimeout || mParticipantsState == null ||
			( mRoomId != null && !mRoomId.equals(room.getRoomId()) )) {
			Log.d(TAG, "showWaitingRoom failed!!!");
			Games.RealTimeMultiplayer.leave(mHelper.getApiClient(), mRoomUpdateListener, room.getRoomId());
			return;
		}

		Log.d(TAG, "showWaitingRoom success...");
        int minPlayersToStart = Integer.MAX_VALUE;
	    Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mHelper.getApiClient(), room, minPlayersToStart);
        ((Activity)_context).startActivityForResult(i, RC_WAITING_ROOM);
        mGameState = PlayGameState.WaitingForRoom;
        mShowRoom = true; 
        JNIWaitRoomOpen();
        updateRoom(room);
	}
	
	/**
	 * Set when a match starts, so the display stays on while players wait.
	 */
	void keepScreenOn() {
		((Activity)_context).getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}
	
	/**
	 * Cleared when room creation, joining or connecting fails, or when the room disconnects.
	 */
	void stopKeepingScreenOn() {
		((Activity)_context).getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}
	
	/**
	 * True only for an active Wi-Fi or mobile network, so other network types count as
	 * disconnected. Needs connectivityManager, which startQuickGame sets.
	 */
	boolean getConnectivityStatus() {
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
         	      
		if (activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
			return true;
        } 
		return false;
	}
	
	enum MessageType
	{
		Random(0),
		Begin(1),
		Active(2),           
		Done(3),            
		Alive(10),           
		Type2Active(12),   
		Type2Done(13), 
		
		ParticipantRequest(11),
		ParticipantReply(12),
		Hooking(13),
		Hooked(14),
		Stoped(15);
		
		private int value;
		MessageType( final int value ) { this.value = value; }
		public int getValue() { return value; }
	}
	
	/**
	 * Values 0 to 5 run in order through a match and 10 to 15 are end states. Code compares
	 * getValue() to test "at least" or "at most" a stage, so any new state must keep this
	 * ordering.
	 */
	enum PlayGameState
	{
		WaitingForMatch(0),
        WaitingForRoom(1),
        WaitingForRandom(2),        // 2
        WaitingForBegin(3),         // 3
        Active(4),                  // 4
        Done(5),                    // 5
        
        EndNone(10),
        EndStop(11),
        EndUnusual(12),
        EndTimeout(13),
        EndNoParticipant(14),
        EndDisconnect(15);
		
		private int value;
		PlayGameState( final int value ) { this.value = value; }
		public int getValue() { return value; }
	}
	
	/**
	 * Per-peer record, created only by connectedParticipant. headway holds a ParticipantsEnum
	 * value, random the peer's reported random key, and bitone a one-bit mask that sendData uses
	 * to address the peer.
	 */
	class ParticipantState {
		String pid;
		int headway;
		int random;
		int bitone;
		boolean dosend;
		String alias;
		int istate;
		long timer;
		
		/**
		 * Reads mParticipantsState while it is being built, so the map must exist before any
		 * record is created.
		 */
		ParticipantState(String id, int state ) {
			random = 0;
			bitone = 0;
			timer = SystemClock.uptimeMillis();
			pid = id;
			headway = state;
			dosend = false;
			
			// take the lowest bit not yet used by another participant
			int use = 0;
	        // Takes the lowest bit that no record in the map already holds. With bits 1 and 2 in
	        // use, use is 3 and the new peer gets 4. Dead peers keep their bits, and if all 32 are
	        // taken bitone stays 0.
	        for(String strId : mParticipantsState.keySet()) {              	
	        	ParticipantState ps = mParticipantsState.get(strId);
	        	use |= ps.bitone;
	        }
			for( int i = 0; i < 32; i++ ) {
				if( ((1<<i)&use) == 0 ) {
					bitone = 1<<i;
					break;
				}
			}
			
			// "Unknown" stays as the alias when the peer is not in mParticipants.
			alias = "Unknown";
			setDisplayName();
		}
		
		/**
		 * Copies the peer's display name from the current participant list; records are refreshed
		 * this way when random and begin messages arrive.
		 */
		void setDisplayName() {
			if( mParticipants != null ) {
		        String strId;
		        for(Participant p : mParticipants) {
		            strId = p.getParticipantId();
		            if( strId.equals(pid) ) {
		            	alias = p.getDisplayName();
		            	break;
		            }
		        }
			}
		}
	}
	
	//UTIL Functions
	byte[] int2byte(int[] src) { 
	 	// Packs each int into four bytes, low byte first: 0x01020304 becomes 04 03 02 01.
	 	int srcLength = src.length;
	 	byte[] dst = new byte[srcLength << 2];
			
	 	int j = 0;
		for (int i = 0; i < srcLength; i++) { 
          	int x = src[i];
          	dst[j++] = (byte) ((x >>> 0) & 0xff);             
          	dst[j++] = (byte) ((x >>> 8) & 0xff);          
          	dst[j++] = (byte) ((x >>> 16) & 0xff);
          	dst[j++] = (byte) ((x >>> 24) & 0xff);
	    }
	    return dst;   	
 	} 

	/**
	 * Inverse of int2byte: bytes 04 03 02 01 give 0x01020304. The top byte is shifted left by 24
	 * without masking, so the sign lands correctly; src length must be a multiple of four.
	 */
	int[] byte2int(byte[] src) { 
		int srcLength = src.length;
		int[] dst = new int[srcLength >> 2]; 
		
		int i=0, j=0;
		while(i < srcLength) { 
			dst[j++] = src[i++]&0xff | (src[i++]&0xff)<<8 | (src[i++]&0xff)<<16 | src[i++]<<24;
		} 
		return dst; 
	} 
	
	/**
	 * Same as byte2int, but decoding starts at offset, so (src.length - offset) must be a multiple
	 * of four.
	 */
	int[] byte2int(byte[] src, int offset) { 
		int srcLength = src.length;
		int[] dst = new int[(srcLength - offset)>> 2]; 
		int i=offset, j=0;
		while(i < srcLength) { 
			dst[j++] = src[i++]&0xff | (src[i++]&0xff)<<8 | (src[i++]&0xff)<<16 | src[i++]<<24;
		} 
		return dst; 
	} 
	
	//delegate
	public void closeRoom()
	{
		// Calls leave only for a room that has not already dropped and while the client is
		// connected, then clears the room fields. mGameExit is set either way, so the monitor loop
		// stops even when there is no room.
		if( mRoomId != null ) {
			Log.d("PlayGoogle", "closeRoom success...");
	    	if( mGameLeave == false ) {
	    		if( mHelper.getApiClient().isConnected() )
	    			Games.RealTimeMultiplayer.leave(mHelper.getApiClient(), mRoomUpdateListener, mRoomId);
	    	}
	    	
			mRoomId = null;
			mParticipantsState = null;
			mParticipants = null;
		}		
		mGameExit = true;
	}
	
	/**
	 * Does nothing outside a match (null map or room). Otherwise it refreshes the participant list
	 * and, if still unknown, resolves the local participant id before syncing the peer records.
	 */
	void updateRoom(Room room) {				
		if (room != null && mParticipantsState != null) {
			mParticipants = room.getParticipants();
		} 
	    else {
			return;
		}

		if( mMyId == null )	   
			mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(mHelper.getApiClient()));
        
        // Known participants get connectedParticipant == false. Those still alive are enabled for
        // sending; new ones get dosend from the complete flag instead.
        for(Participant p : mParticipants) {
            if( !connectedParticipant( p.getParticipantId(), true ) ){
        	    ParticipantState ps = mParticipantsState.get(p.getParticipantId());
        	    if( ps == null ) continue;
        		if( ps.headway > ParticipantsEnum.Dead.getValue() ) {
        			ps.dosend = true;
        		}
            }
        }
	}

	/**
	 * Returns true only when it creates a new record. A peer that shows up after a stage broadcast
	 * is caught up: in WaitingForRandom it is sent our random addressed by its bit, and in
	 * WaitingForBegin the current seed plus the room id's hashCode.
	 */
	boolean connectedParticipant(String strId, boolean complete) {
		boolean bNew = false;
		
		// With no room there is no map to add to, so the call is a no-op that reports false.
		if( mRoomId == null ) return bNew;
		
		if( mMyId == null || mMyId.equals(strId) == false) {
	        if( !mParticipantsState.containsKey(strId) ) {
	        	ParticipantState ps = new ParticipantState(strId, ParticipantsEnum.Match.getValue());
	        	ps.dosend = complete;
	        	mParticipantsState.put(strId, ps);
	        	bNew = true;
	 
	        	if( mGameState == PlayGameState.WaitingForRandom ) {
	        		JNISendRandom(ps.bitone, mMyRandom, alivedParticipantCount());
	        	}
	        	else if( mGameState == PlayGameState.WaitingForBegin ) {
    				JNISendBegin(ps.bitone, mGameSeed, mRoomId.hashCode());
    				
	            	// mGameStart comes back once the map holds at least as many peers as the
	            	// largest count reported; for example, a reported Size of 3 needs three
	            	// records.
	            	if( !mGameStart ) {
	                	if( mParticipantsCount <= mParticipantsState.size() )
	                		mGameStart = true;
	                }
	            }	        	
	        }
		}

		return bNew;
	}
	
	/**
	 * Marks a known live peer as Dead but keeps its record; RemovePlayer reaches the native side
	 * only before the Active stage.
	 */
	void disconnectedParticipant(String strId) {
		if( mRoomId == null ) return;
		
		if( mMyId == null || mMyId.equals(strId) == false) {
			if( mParticipantsState.containsKey(strId) ) {
	            ParticipantState ps = mParticipantsState.get(strId);
	            if( ps.headway > ParticipantsEnum.Dead.getValue() ) {
	            	ps.headway = ParticipantsEnum.Dead.getValue();
	            	if( mGameState.getValue() < PlayGameState.Active.getValue() ) 
	            		JNIRemovePlayer(strId);
	            }
			}
		}
	}
	
	/**
	 * Counts non-Dead records; 0 outside a match.
	 */
	int alivedParticipantCount() {
		int count = 0;		
		if( mParticipantsState != null ) {
        	for(String strId : mParticipantsState.keySet()) {
    			ParticipantState ps = mParticipantsState.get(strId); 
        		if( ps.headway > ParticipantsEnum.Dead.getValue() ) count++;
        	}
        }
		return count;
	}
	
	/**
	 * Counts every record, Dead ones included; 0 outside a match.
	 */
	int wholeParticipantCount() {
		int count = 0;
		if( mParticipantsState != null )
			count = mParticipantsState.size();
		return count;
	}
	
	/**
	 * End states are left as they are; any state up to Active becomes EndDisconnect, and the room
	 * is closed in every case.
	 */
	void showGameError() {
		if( mGameState.getValue() <= PlayGameState.Active.getValue() )
        	mGameState = PlayGameState.EndDisconnect;
		closeRoom();
	}
	
	//Invitation
	public void clearInvite(String str)
	{
		// Declines the invitation with the given id through the real-time multiplayer API.
		Games.RealTimeMultiplayer.declineInvitation(mHelper.getApiClient(), str);
	}
	
	//senddata
	public void sendData(int bitone, String strData)
	{
		// Sends to each peer in the map that is not the local player, is alive, has dosend set,
		// and whose bit overlaps the mask. RecvStageActive messages go unreliable and every other
		// key goes reliable.
		if( mRoomId != null ) {
	        // Encoded with the platform default charset; receivers decode with new String(byte[]),
	        // which uses the same default.
	        byte[] buf = strData.getBytes(); 
	        
            try {
				JSONObject json = new JSONObject(strData);
				String callFunc = json.optString("CallFunctionKey");
		
				if(callFunc.equals("RecvStageActive"))
				{
					for(String strId : mParticipantsState.keySet()) { 
			            ParticipantState ps = mParticipantsState.get(strId);
				// The labeled block lets each check skip only this peer; the for loop goes on with
				// the next one.
				CHECK_UNRELIABLE:
				    	{
					        if( strId.equals(mMyId) ) break CHECK_UNRELIABLE;
					        if( ps.headway <= ParticipantsEnum.Dead.getValue() ) break CHECK_UNRELIABLE;
					        if( ps.dosend == false ) break CHECK_UNRELIABLE;
					        if( (ps.bitone&bitone) == 0 ) break CHECK_UNRELIABLE;
					        
					        Games.RealTimeMultiplayer.sendUnreliableMessage(mHelper.getApiClient(), buf, mRoomId, strId);
					    }					
					}
				}
				else 
				{
					for(String strId : mParticipantsState.keySet()) { 
			            ParticipantState ps = mParticipantsState.get(strId);
				CHECK_RELIABLE:
				    	{
					        if( strId.equals(mMyId) ) break CHECK_RELIABLE;
					        if( ps.headway <= ParticipantsEnum.Dead.getValue() ) break CHECK_RELIABLE;
					        if( ps.dosend == false ) break CHECK_RELIABLE;
					        if( (ps.bitone&bitone) == 0 ) break CHECK_RELIABLE;
					        
					        Games.RealTimeMultiplayer.sendReliableMessage(mHelper.getApiClient(), null, buf, mRoomId, strId);
					    }					
					}
	            }
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}

	
	/**
	 * Enters WaitingForRandom, restarts the stage timer, stamps every record, and broadcasts our
	 * random with Size set to the map size, Dead records included.
	 */
	void waitingRoomResult() {
		Log.d(TAG, "waitingRoomResult");
		mGameState = PlayGameState.WaitingForRandom;
        mGameTimer = SystemClock.uptimeMillis();
        for(String strId : mParticipantsState.keySet()) { 
        	ParticipantState ps = mParticipantsState.get(strId); 
        		ps.timer = mGameTimer;
		}
        JNISendRandom(-1, mMyRandom, mParticipantsState.size());
	}
	
	/**
	 * Lowers mGameSeed to the smallest random among ourselves and all records, then broadcasts it
	 * with the room id's hashCode. A peer whose random never arrived still holds 0: own 500 and a
	 * peer at 0 give seed 0. mRoomId must be set here.
	 */
	void waitingToBegin() {
		Log.d("PlayGoogle", "waitingToBegin");
		mGameState = PlayGameState.WaitingForBegin;
        mGameTimer = SystemClock.uptimeMillis();
        
        for(String strId : mParticipantsState.keySet()) { 
        	ParticipantState ps = mParticipantsState.get(strId); 
        	
        	if( mGameSeed > ps.random ) {
        		mGameSeed = ps.random;
        	} 
            
        	ps.timer = mGameTimer;
		}
        JNISendBegin(-1, mGameSeed, mRoomId.hashCode());
	}
	
	/**
	 * True only when the payload parses and Param.SendUserID equals participantId; any parse
	 * failure gives false.
	 */
	private boolean isSentBy(byte[] data, String participantId) {
		try {
			JSONObject param = new JSONObject(new String(data, 0, data.length)).optJSONObject("Param");
			return param != null && participantId != null && participantId.equals(param.optString("SendUserID"));
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * Parses a peer message and dispatches on CallFunctionKey. Messages without Param, outside a
	 * match, or from a sender with no record are ignored, and a peer's headway only ever moves
	 * forward.
	 */
	void RecvMessageProcess(byte[] in_recvData){
		
		final String jsonString = new String(in_recvData, 0, in_recvData.length);
		
	
		try {
			final JSONObject json = new JSONObject(jsonString);
	        
			final String callFunc = json.optString("CallFunctionKey");
			if( json.optJSONObject("Param") == null || mParticipantsState == null ) return;
			String senderID = json.optJSONObject("Param").optString("SendUserID");
			final ParticipantState ps = mParticipantsState.get(senderID);          
			if( ps == null ) return;
	  
	        if( callFunc.equals("RecvStageRandom") ) {
	    		int randomkey = json.optJSONObject("Param").optInt("RandomKey");
	    		int size = json.optJSONObject("Param").optInt("Size");
	    		
		        Log.d(TAG, "Received random number:" + randomkey + ", count:" + size);

		        ps.random = randomkey;	      
		        if( ps.headway < ParticipantsEnum.Random.getValue() )
		        	ps.headway = ParticipantsEnum.Random.getValue();
		        ps.setDisplayName();
		        
		        JNIRecvRandom(jsonString);
		        
		        // Keeps the largest player count any peer has claimed.
		        if( mParticipantsCount < size )
		        	mParticipantsCount = size;
	            
		        // For example, Size 3 with only two records clears mGameStart, so WaitingForBegin
		        // waits for the third peer or the 4000 ms timeout.
		        if( mParticipantsCount > wholeParticipantCount() )
		            mGameStart = false;
		        
				// A random arriving while our waiting room is still open means a peer has moved
				// on, so the screen is closed here and the random stage starts without its result.
				if( mShowRoom ){
					Log.d(TAG, "Starting game (force close).");
					mShowRoom = false;
					((Activity)_context).finishActivity(RC_WAITING_ROOM);
					waitingRoomResult();
				}
	        }
			else if( callFunc.equals("RecvStageBegin") ) {
				int seed = json.optJSONObject("Param").optInt("Seed");
		        Log.d(TAG, "Begin message received - seed:" + seed);
	        	
	        	// Each device keeps the smallest seed it has seen, so all sides settle on the same
	        	// value.
	        	if( mGameSeed > seed )
        			mGameSeed = seed;
	        	if( ps.headway < ParticipantsEnum.Begin.getValue() )
        			ps.headway = ParticipantsEnum.Begin.getValue();
		        ps.setDisplayName();
	        	
	        	JNIRecvBegin(jsonString);
	        		
	        }
			else if( callFunc.equals("RecvStageActive")) {
	        	((Activity)_context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
				        Log.d(TAG, "Move message received");
				        if( ps.headway < ParticipantsEnum.Active.getValue() )
	                    	ps.headway = ParticipantsEnum.Active.getValue();
	                    
	                    JNIRecvActive(jsonString);
					}
				});
	        }
			else if( callFunc.equals("RecvStageDone") ) {

	        	Log.d(TAG, "Game over message received");
	            if( ps.headway < ParticipantsEnum.Done.getValue() )
	            	ps.headway = ParticipantsEnum.Done.getValue();
	            JNIRecvDone(jsonString);
	        }
			else if( callFunc.equals("RecvStageAlive") ) {
				Log.d(TAG, "Alive message received");
                  
				JNIRecvAlive(jsonString);
	        }
			else if( callFunc.equals("ConnectionCheck") ) {
				Log.d(TAG, "Connection Checker");
				JNIConnectionCheck(jsonString);
	        }
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells the native side that the waiting-room screen is open.
	 */
	void JNIWaitRoomOpen(){
	    JSONObject json_send = new JSONObject();
	    try {
			json_send.put("CallFunctionKey", "ShowWaitRoom");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    PluginManager.nativeOnMessageResult(json_send.toString());
	    }
		
		/**
		 * Sent for leave callbacks and for waiting-room exits by leave, cancel or unknown result.
		 */
		void JNICloseRoom(){
			JSONObject json_send = new JSONObject();
            try {
				json_send.put("CallFunctionKey", "CloseRoom");				
			} catch (JSONException e) {
				e.printStackTrace();
			}
            PluginManager.nativeOnMessageResult(json_send.toString());
		}
			
			/**
			 * Monitor-loop report sent every tick: the numeric state, the live-peer count, and
			 * UserLog false.
			 */
			void JNIMultiState(PlayGameState gameState, int alive){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "MultiState");
	            	json_send.put("GameState", gameState.getValue());				
	            	json_send.put("Size", alive);
	            	json_send.put("UserLog", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			/**
			 * Includes mRoomId as it is at the moment of the call.
			 */
			void JNIInitPlayer(String pid, String alias){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "InitPlayer");
	            	json_send.put("RoomID", mRoomId);
	            	json_send.put("PID", pid);
	            	json_send.put("Alias", alias);			
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			void JNIRemovePlayer(String pid){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "RemovePlayer");
	            	json_send.put("PID", pid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			/**
			 * bitone -1 addresses every peer, a single bit addresses one late-joining peer; Size
			 * is the peer count to announce.
			 */
			void JNISendRandom(int bitone, int randomkey, int size){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "SendRandom");
	            	json_send.put("Bitone", bitone);
	            	json_send.put("Random", randomkey);			
	            	json_send.put("Size", size);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			/**
			 * Seed2 carries the room id's hashCode next to the shared seed.
			 */
			void JNISendBegin(int bitone, int seed, int seed2){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "SendBegin");
	            	json_send.put("Bitone", bitone);
	            	json_send.put("Seed", seed);			
	            	json_send.put("Seed2", seed2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			/**
			 * Sent after sign-in when the app was opened with a pending invitation.
			 */
			void JNIInvitationStarted(String invitationAlias, String invitationId){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "InvitationStarted");
	            	json_send.put("InvitationAlias", invitationAlias);
	            	json_send.put("InvitationId", invitationId);			
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			void JNIInvitationReceived(String invitationAlias, String invitationId){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "InvitationReceived");
	            	json_send.put("InvitationAlias", invitationAlias);
	            	json_send.put("InvitationId", invitationId);			
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			void JNIInvitationRemoved(String invitationId){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "InvitationRemoved");
	            	json_send.put("InvitationId", invitationId);			
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			void JNIInvitationClosed(){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "InvitationClosed");
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}

			
			/**
			 * Forwards the random message with Param.SendUserName added from the participant list.
			 * If jsonData does not parse, the empty object from the first line is sent as "{}".
			 */
			void JNIRecvRandom(String jsonData){
				JSONObject json_send = new JSONObject();
				
	            try {
	            	json_send = new JSONObject(jsonData);	
	            	JSONObject param = json_send.optJSONObject("Param");
	            	String pid = param.optString("SendUserID");
	            	
	            	if( mParticipants != null ) {
				        for(Participant p : mParticipants) {
				            if( p.getParticipantId().equals(pid) ) {
				            	json_send.optJSONObject("Param").put("SendUserName", p.getDisplayName());
				            	break;
				            }
				        }
	            	}
	            	
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			/**
			 * Same enrichment as JNIRecvRandom, applied to begin messages.
			 */
			void JNIRecvBegin(String jsondata){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send = new JSONObject(jsondata);	
	            	JSONObject param = json_send.optJSONObject("Param");
	            	String pid = param.optString("SendUserID");
	            	
	            	if( mParticipants != null ) {
				        for(Participant p : mParticipants) {
				            if( p.getParticipantId().equals(pid) ) {
				            	json_send.optJSONObject("Param").put("SendUserName", p.getDisplayName());
				            	break;
				            }		
				        }
	            	}
	            	
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			/**
			 * Active payloads go to the native side unchanged.
			 */
			void JNIRecvActive(String jsondata){
				PluginManager.nativeOnMessageResult(jsondata);
			}
			
			/**
			 * Builds a RecvDone message carrying only the player id.
			 */
			void JNIRecvDone(String pid, int[] bigArray){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "RecvDone");
	            	json_send.put("PlayerID", pid);				
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			/**
			 * Overload used by RecvMessageProcess; passes the payload through unchanged.
			 */
			void JNIRecvDone(String jsonString){
				PluginManager.nativeOnMessageResult(jsonString);
			}
			
			/**
			 * Builds a RecvAlive message carrying only the player id.
			 */
			void JNIRecvAlive(String pid, int[] bigArray){
				JSONObject json_send = new JSONObject();
	            try {
	            	json_send.put("CallFunctionKey", "RecvAlive");
	            	json_send.put("PlayerID", pid);
	            	
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            PluginManager.nativeOnMessageResult(json_send.toString());
			}
			
			/**
			 * Overload used by RecvMessageProcess; passes the payload through unchanged.
			 */
			void JNIRecvAlive(String jsonString){
				PluginManager.nativeOnMessageResult(jsonString);
			}
			
			void JNIConnectionCheck(String jsonString){
				PluginManager.nativeOnMessageResult(jsonString);
			}	
			
			
	// permission manager android 6.0
			
    	@SuppressLint("NewApi")
        public void LoginPermission()
        {
            // From API 23 both permissions must be granted at runtime before Login; otherwise a
            // prompt is shown with LOGIN_PER and login resumes in onRequestPermissionsResult.
            // Older versions grant them at install, so Login runs directly.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            {
                int hasGetAccountPmsResult = _context.checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS);
                int hasReadPhoneInfoPmsResult = _context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
                 
                if(hasGetAccountPmsResult == PackageManager.PERMISSION_GRANTED && hasReadPhoneInfoPmsResult == PackageManager.PERMISSION_GRANTED)
                {
                    Login();
                }
                else
                {
                    if (((Activity)_context).shouldShowRequestPermissionRationale(android.Manifest.permission.GET_ACCOUNTS))
                    {
                        //사용자가 거절했을경우
                    }
                    ((Activity)_context).requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.READ_PHONE_STATE}, LOGIN_PER);
                }
            }
            else{
                Login();
            }

            
        }

            
        /**
         * Same permission gate as LoginPermission, but it leads to LoginStart and uses the
         * LOGINSTART_PER request code.
         */
        @SuppressLint("NewApi")
        public void LoginStartPermission()
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            {
                int hasGetAccountPmsResult = _context.checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS);
                int hasReadPhoneInfoPmsResult = _context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);

                if(hasGetAccountPmsResult == PackageManager.PERMISSION_GRANTED && hasReadPhoneInfoPmsResult == PackageManager.PERMISSION_GRANTED)
                {
                    LoginStart();
                }
                else
                {
                    if (((Activity)_context).shouldShowRequestPermissionRationale(android.Manifest.permission.GET_ACCOUNTS))
                    {
                        //사용자가 거절했을경우
                    }
                    ((Activity)_context).requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.READ_PHONE_STATE}, LOGINSTART_PER);
                }
            }
            else{
            	LoginStart();
            }

            
        }
 

        /**
         * Same permission gate, leading to an auto-match with one random opponent; a
         * SecurityException from starting it signs out and reports google_disconnect_multi.
         */
        @SuppressLint("NewApi")
        public void QuickGamePermission()
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            {
                int hasGetAccountPmsResult = _context.checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS);
                int hasReadPhoneInfoPmsResult = _context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
                 
                if(hasGetAccountPmsResult == PackageManager.PERMISSION_GRANTED && hasReadPhoneInfoPmsResult == PackageManager.PERMISSION_GRANTED)
                {
                	try
                	{
                		startQuickGame(0, null);
                	}
                	catch(SecurityException e)
                	{
		                mHelper.signOut2();
		                
		                JSONObject json_send = new JSONObject();
		                try {
		                	json_send.put("CallFunctionKey", "google_disconnect_multi");
		    			} catch (JSONException e1) {
		    				e1.printStackTrace();
		    			} 
		                PluginManager.nativeOnMessageResult(json_send.toString());
                	}
                }
                else
                {
                    if (((Activity)_context).shouldShowRequestPermissionRationale(android.Manifest.permission.GET_ACCOUNTS))
                    {
                        //사용자가 거절했을경우
                    }
                    ((Activity)_context).requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.READ_PHONE_STATE}, MULTIPLAY_PER);
                }
            }
            else{//낮은버전은 자동 승인
                	try
                	{
                		startQuickGame(0, null);
                	}
                	catch(SecurityException e)
                	{
		                mHelper.signOut2();
		                
		                JSONObject json_send = new JSONObject();
		                try {
		                	json_send.put("CallFunctionKey", "google_disconnect_multi");
		    			} catch (JSONException e1) {
		    				e1.printStackTrace();
		    			} 
		                PluginManager.nativeOnMessageResult(json_send.toString());
                	}
            }

            
        }
     
    
        /**
         * perm is true only when at least two results came back and the first two are granted; an
         * empty array from a dismissed prompt counts as denied. Always returns false.
         */
        @Override
    	public boolean onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    	{
     		boolean result = false;
     		
    		boolean perm = false;
    		if(grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
    		{
    			perm = true;
    		}
    		 
    		switch (requestCode)
    		{
     			case LOGIN_PER:
    			{
    				if (perm)
    				{
    	    			Login();
    				}
    				else
    				{	//if권한 거부
    					// A denied login permission signs out, shows a toast and reports
    					// LogInFailed.
    					mHelper.signOut();
    					Toast.makeText(_context, "Permission denied", Toast.LENGTH_SHORT).show();
    					JSONObject json_send = new JSONObject();
    		            try {
    						json_send.put("CallFunctionKey", "LogInFailed");
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    		            PluginManager.nativeOnMessageResult(json_send.toString());
    				}
    				break;
    			}
    			
    			case LOGINSTART_PER:
    			{
    				if (perm)
    				{
    	    			LoginStart();
    				}
    				else
    				{	//if권한 거부
    					mHelper.signOut();
    					Toast.makeText(_context, "Permission denied", Toast.LENGTH_SHORT).show();
    					JSONObject json_send = new JSONObject();
    		            try {
    						json_send.put("CallFunctionKey", "LogInFailed");
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    		            PluginManager.nativeOnMessageResult(json_send.toString());
    				}
    				break;
    			}
    			
    			case MULTIPLAY_PER:
    			{
    				try
    				{	  
    					// A SecurityException from starting the match signs out, shows a toast and
    					// reports LogInFailed.
    					startQuickGame(0, null);  
                	}
                	catch(SecurityException e)
                	{
    	                mHelper.signOut2();
    	                Toast.makeText(_context, "Permission denied", Toast.LENGTH_SHORT).show();
    	                
    	                JSONObject json_send = new JSONObject();
    					try {
    						json_send.put("CallFunctionKey", "LogInFailed");
    					} catch (JSONException e1) {
    						e1.printStackTrace();
    					}
    					PluginManager.nativeOnMessageResult(json_send.toString());
                	}
    			}
    		}
    		
    		return result;
    	}

    }
