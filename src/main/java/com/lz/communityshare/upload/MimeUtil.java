package com.lz.communityshare.upload;

/**
 * Finds the content type of a file from its extension.
 */
public class MimeUtil
{
	/**
	 * Video content types, each followed by its file extensions.
	 */
	private static final String[][] mimeType = 
	{
		{ "video/x-mpeg", "mlv", "m2v", "mps" }
			
		,{ "video/mpeg4", "m4e", "mp4" }
		
		,{ "video/x-sgi-movie", "movie" }
		
		,{ "video/mpeg", "mpeg", "mpg", "mpe", "m1v", "mpa" }
			
		,{ "video/mpg", "mpv" }
		
		,{ "video/vdn.rn-realvideo", "rv" }
		
		,{ "video/x-ms-wm", "wm" }
		
		,{ "video/x-ms-wmv", "wmv" }
		
		,{ "video/x-ms-wmx", "wmx" }
			
		,{ "video/x-ms-wvx", "wvx" }
			
		,{ "video/x-ms-asf", "asf", "asx" }
		
		,{ "video/x-msvideo", "avi" }
		
		,{ "video/x-ivf", "ivf" }
		
		,{ "video/quicktime", "qt", "mov" }
		
		,{ "video/vnd.mpegurl", "mxu" }
	};

	/**
	 * Returns the content type for the extension, or
	 * application/octet-stream if it is unknown.
	 */
	public static String getContentType(final String ext) 
	{
		// A null or unknown extension falls back to application/octet-stream.
		if (ext != null) 
		{
			for (int i = 0; i < mimeType.length; i++) 
			{
				// Index 0 of each row is the content type, so matching starts at 1. The input is
				// lowercased before comparing, so table extensions must be lowercase and carry no
				// leading dot.
				for (int j = 1; j < mimeType[i].length; j++) 
				{
					if (mimeType[i][j].equals(ext.toLowerCase())) 
					{
						return mimeType[i][0];
					}
				}
			}
			return "application/octet-stream";
		} 
		else 
		{
			return "application/octet-stream";
		}
	}
}
