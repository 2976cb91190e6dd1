/*
 * Parses a JSON room description into signalling-server settings, a peer-to-peer flag and a list
 * of ICE servers, which are then read back through getters. All parsing happens in the
 * constructor, and the static factory simply calls it. ICE server entries are inner-class objects
 * whose private fields the enclosing constructor fills directly.
 */
package com.beltatra.webrtckit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRTCRoomInformation {
    private boolean p2p;

    private String roomId;
    private String signallingServerAddress;
    private String signallingServerKey;
    private int signallingServerPort;
    private List<ICEServer> iceServers;

    /**
     * Keeps the raw input string exactly as passed in.
     */
    private String discription;

    public List<ICEServer> getIceServers() {
        return iceServers;
    }

    public boolean getP2p() {
        return p2p;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getSignallingServerAddress() {
        return signallingServerAddress;
    }

    public String getSignallingServerKey() {
        return signallingServerKey;
    }

    public int getSignallingServerPort() {
        return signallingServerPort;
    }

    public WebRTCRoomInformation(String jsonString){
        discription=jsonString;
        // If the JSON is malformed or a required key is missing, the exception is only printed;
        // fields set before the failure keep their values and the rest stay at defaults, an empty
        // list for the ICE servers.
        iceServers=new ArrayList<ICEServer>();
        try {
            JSONObject jsonObject= new JSONObject(jsonString);
            roomId=jsonObject.getString("roomId");
            signallingServerAddress=jsonObject.getString("signallingServerAddress");
            // The key is optional: an absent key gives null, and an absent port below gives 0.
            signallingServerKey=jsonObject.optString("signallingServerKey", null);
            signallingServerPort=jsonObject.optInt("signallingServerPort");

            // A missing flag means false, while a non-boolean value throws and ends parsing here.
            if(jsonObject.has("p2p"))
                p2p=jsonObject.getBoolean("p2p");
            else
                p2p=false;

            // The array is required, and each entry needs uri, user and pass strings. If entry 2
            // of three lacks pass, the loop stops there and the list keeps only the first two
            // servers.
            JSONArray jsonArray=jsonObject.getJSONArray("iceServers");
            for(int i=0;i< jsonArray.length();i++){
                ICEServer server=new ICEServer();
                server.uri=jsonArray.getJSONObject(i).getString("uri");
                server.user=jsonArray.getJSONObject(i).getString("user");
                server.pass=jsonArray.getJSONObject(i).getString("pass");
                iceServers.add(server);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static WebRTCRoomInformation informationFromJSONString(String jsonString){
        return new WebRTCRoomInformation(jsonString);
    }

    /**
     * Non-static inner class, so each instance belongs to a room object and is filled only by its
     * constructor.
     */
    public class ICEServer{
        private String uri;
        private String user;
        private String pass;

        public String getPass() {
            return pass;
        }

        public String getUri() {
            return uri;
        }

        public String getUser() {
            return user;
        }
    }
}
