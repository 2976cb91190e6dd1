/*
 * Loads the emoticon list once from the faces XML resource, serves it as a list or by mark, and
 * decodes a face image from the app assets. One eagerly created instance is shared, and its
 * context field must be set before getFaces, getFace or loadBitmap, since each of them uses it.
 * The first call of getFaces or getFace fills both the list and the mark index together.
 */
package com.beltatra.message;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vos.hs.R;

public final class FaceManager {
	
	private static FaceManager instance = new FaceManager();
	
	public static FaceManager getInstance() {
		return instance;
	}
	
	public Context context;
	
	public static final int SYSTEM_FACE_SIZE_DP = 30;
	
	/**
	 * 字符串表情缓存
	 */
	public HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	
	public final class Face {
		public String mark;
		public String fileName;
		public String key;
	}
	
	private ArrayList<Face> faces;
	private HashMap<String, Face> facesByMark;
	
	private FaceManager() {
	}
	
	public final ArrayList<Face> getFaces() {
		if (faces == null) {
			loadFaces();
		}
		return faces;
	}
	
	public final Face getFace(String mark) {
		if (facesByMark == null) {
			loadFaces();
		}
		// An unknown mark returns null.
		return facesByMark.containsKey(mark) ? facesByMark.get(mark) : null;
	}
	
	private void loadFaces() {
		faces = new ArrayList<Face>();
		facesByMark = new HashMap<String, Face>();
		
		// Each start tag at depth 2, a child of the root element, becomes one face built from its
		// mark, key and file attributes; tags at other depths are skipped.
		XmlResourceParser parser = context.getResources().getXml(R.xml.faces);
		try {
			String ns = null;
			int eventType = parser.next();
			
	    	while (eventType != XmlPullParser.END_DOCUMENT) {
	            if(eventType == XmlPullParser.START_TAG){
	                switch (parser.getDepth()) {
					case 2:
						Face face = new Face();
						face.mark = parser.getAttributeValue(ns, "mark");
						face.key = parser.getAttributeValue(ns, "key");
						face.fileName = parser.getAttributeValue(ns, "file");
						faces.add(face);
						// A repeated mark keeps both entries in the list, but the index points to
						// the last one.
						facesByMark.put(face.mark, face);
						break;
					default:
						break;
					}
	                
	            }
	            eventType = parser.next();
	        }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The parser is closed in every case. After a parse error the faces read so far
			// remain, and because the collections are no longer null they are not loaded again.
			parser.close();
		}
	}
	
	/**
	 * The file attribute is used as an asset path; the method returns null if the asset cannot be
	 * opened, and the stream is closed either way.
	 */
	public final Bitmap loadBitmap(Face face) {
		AssetManager am = context.getAssets();
        InputStream is = null;
        Bitmap bm = null;
		try {
			is = am.open(face.fileName);
	        
			bm =  BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}

}
