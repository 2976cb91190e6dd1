// Stand-in for the WebRTC media engine's org.webrtc.DataChannel (2016 API; the served builds lack
// it). The code only names the type in PeerConnection.Observer; no data channel is ever opened.
package org.webrtc;

public class DataChannel {
}
