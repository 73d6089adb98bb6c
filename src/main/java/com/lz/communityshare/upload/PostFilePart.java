/*
 * Uploads one file, optionally resuming from a byte offset, as a chunked multipart/form-data POST
 * while a horizontal progress dialog tracks the bytes written. The constructor builds and shows
 * the dialog at once. Its cancel button calls shutDown, which sets a volatile flag, closes the
 * open file and disconnects the shared connection. sendPostFile checks that flag between steps and
 * returns an empty string when it is set. sendPostFile writes every form parameter, then the file
 * headers, then the file from the offset in bufSize pieces, then the closing boundary, and returns
 * the server's reply text.
 */
package com.lz.communityshare.upload;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lz.R;
import com.lz.communityshare.MyProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class PostFilePart
{
	Context context;
	/** Content type header usage */
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	/**
	 * Carriage return/linefeed
	 */
	public static final byte LF = (byte) '\n';

	public static final byte CR = (byte) '\r';

	/**
	 * Byte constant for {@value}
	 */
	public static final byte DASH = (byte) '-';

	/**
	 * Written before each later boundary: CRLF ends the previous part's data, then the two dashes
	 * that open the delimiter line.
	 */
	public static final byte[] BOUNDARY_PREFIX = new byte[] { CR, LF, DASH,
			DASH };

	/**
	 * Opens the very first boundary and, after the final boundary, marks the end of the body.
	 */
	public static final byte[] STREAM_TERMINATOR = new byte[] { DASH, DASH };

	public static final byte[] FIELD_SEPARATOR = new byte[] { CR, LF };

	public static final byte[] HEADER_SEPARATOR = new byte[] { CR, LF, CR, LF };

	/**
	 * Chunk length passed to setChunkedStreamingMode, so the body is sent without a fixed
	 * Content-Length.
	 */
	private int chunkMode;

	/**
	 * Size of each file read and of the buffers used to read the reply.
	 */
	private int bufSize;

	/**
	 * Connection of the current upload, kept in a field so shutDown can disconnect it while
	 * sendPostFile is running.
	 */
	HttpURLConnection conn;

	private MyProgressDialog pd;

	public PostFilePart(Context context)
	{
		this(context, DEFAULT_CHUNK_MODE, DEFAULT_BUFFER_SIZE);
	}

	public PostFilePart(Context context, int chunkMode, int bufSize)
	{
		this.chunkMode = chunkMode;
		this.bufSize = bufSize;
		this.context = context;
		init();
	}

	private void init()
	{
		pd = new MyProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(context.getResources().getText(R.string.uploading_to_server));
		pd.setCancelable(false);
		pd.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(
				R.string.cancel).toString(), cancleListener);
		pd.setMax(100);
		pd.show();
	}

	/**
	 * Volatile because the dialog's click handler sets it while the loop in sendPostFile reads it,
	 * possibly on another thread.
	 */
	volatile boolean shutDown = false;

	public boolean isShutDown()
	{
		return shutDown;
	}

	public void progressDismiss()
	{
		pd.dismiss();
	}

	public void shutDown()
	{
		shutDown = true;
		if (conn != null)
		{
			try
			{
				if (raf != null)
					raf.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			conn.disconnect();
		}
	}

	DialogInterface.OnClickListener cancleListener = new DialogInterface.OnClickListener()
	{

		public void onClick(DialogInterface dialog, int which)
		{
			// Once progress reaches 100 the reply has been read, so a cancel at that point does
			// nothing.
			if (pd.getProgress() != 100)
				shutDown();
		}
	};

	/**
	 * File being uploaded, shared with shutDown so that a cancel closes it.
	 */
	RandomAccessFile raf;

	public String sendPostFile(String serverPath,
			Map<String, String> params, File file) throws IOException
	{
		if (file == null || !file.exists() || !file.isFile())
		{
			return "";
		}
		// The "range" parameter is the resume offset. A missing value means 0 and a negative one
		// is clamped to 0. A non-number, or a value past the file's end, returns an empty string
		// before connecting. It is also sent to the server as an ordinary form field.
		String _range = params.get("range");
		if (_range == null)
		{
			_range = "0";
		}
		long range = 0l;
		try
		{
			range = Long.parseLong(_range);
			if (range < 0)
			{
				range = 0;
			}
		} 
		catch (NumberFormatException e)
		{
			return "";
		}
		if (range > file.length())
		{
			return "";
		}
		URL url = new URL(serverPath);
		conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setChunkedStreamingMode(chunkMode);
		conn.setRequestMethod("POST");
		conn.addRequestProperty("Accept", "*/*");
		byte[] bytesData;
		// The boundary is a random UUID with its dashes removed, 32 hex characters, making it
		// unlikely to occur inside the body.
		String boundaryStr = UUID.randomUUID().toString().replace("-", "");
		conn.addRequestProperty("Content-Type", String.format(
				"%s; boundary=%s", MULTIPART_FORM_DATA, boundaryStr));
		conn.addRequestProperty("Connection", "Keep-Alive");
		conn.addRequestProperty("Pragma", "no-cache");
		conn.connect();
		try
		{
			bytesData = boundaryStr.getBytes("UTF-8");
			System.out.println("boundaryStr:" + boundaryStr);
		} 
		catch (UnsupportedEncodingException e)
		{
			System.out.println("no character...to boundary");
			bytesData = boundaryStr.getBytes();
		}
		String headstr = "";
		int length = 0;
		int lengthBef = 0;
		int lentghAft = 0;
		// Each parameter becomes one part: boundary, CRLF, Content-Disposition header, blank line,
		// value, then CRLF and two dashes that start the next boundary. The two dashes before the
		// first boundary come from STREAM_TERMINATOR, written ahead of headstr.
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			headstr += new String(bytesData);
			headstr += new String(FIELD_SEPARATOR);
			String paramHeader = String.format(
					"Content-Disposition: form-data; name=\"%s\"", entry
							.getKey());
			byte[] paramHeaderBytes;
			try
			{
				paramHeaderBytes = paramHeader.getBytes("UTF-8");
			} 
			catch (UnsupportedEncodingException e)
			{
				paramHeaderBytes = paramHeader.getBytes();
			}
			headstr += new String(paramHeaderBytes);
			headstr += new String(HEADER_SEPARATOR);
			String paramData = entry.getValue();
			byte[] paramDataBytes;
			try
			{
				paramDataBytes = paramData.getBytes("UTF-8");
			} 
			catch (UnsupportedEncodingException e)
			{
				paramDataBytes = paramData.getBytes();
			}
			headstr += new String(paramDataBytes);
			headstr += new String(BOUNDARY_PREFIX);
		}
		String fileHeaderPart1 = String.format(
				"Content-Disposition: form-data; name=\"file\"; filename=\"%s\"",
				file.getName());
		byte[] fileHeaderPart1Bytes;
		try
		{
			fileHeaderPart1Bytes = fileHeaderPart1.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			fileHeaderPart1Bytes = fileHeaderPart1.getBytes();
		}
		String fileHeaderPart2 = String.format("Content-Type: %s",
				MimeUtil.getContentType(getFileType(file.getName())));
		byte[] fileHeaderPart2Bytes;
		try
		{
			fileHeaderPart2Bytes = fileHeaderPart2.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			fileHeaderPart2Bytes = fileHeaderPart2.getBytes();
		}

		// lengthBef counts the bytes sent before the file data and lentghAft those after it;
		// together with the file bytes still to send they give the total used for progress. With
		// 200 bytes before, 1000 file bytes from range 0 and 40 after, the total is 1240, so the
		// dialog first shows 200*100/1240 = 16.
		lengthBef += STREAM_TERMINATOR.length;
		lengthBef += headstr.length();
		lengthBef += bytesData.length;
		lengthBef += FIELD_SEPARATOR.length;
		lengthBef += fileHeaderPart1Bytes.length;
		lengthBef += FIELD_SEPARATOR.length;
		lengthBef += fileHeaderPart2Bytes.length;
		lengthBef += HEADER_SEPARATOR.length;

		lentghAft += BOUNDARY_PREFIX.length;
		lentghAft += bytesData.length;
		lentghAft += STREAM_TERMINATOR.length;
		lentghAft += FIELD_SEPARATOR.length;
		length += lengthBef + (file.length() - range) + lentghAft;
		
		OutputStream os = conn.getOutputStream();
		os.write(STREAM_TERMINATOR);
		os.write(headstr.getBytes());
		os.write(bytesData);
		os.write(FIELD_SEPARATOR);
		// A cancel during the header writes stops here, before any file data is sent.
		if (shutDown)
		{
			return "";
		}
		os.write(fileHeaderPart1Bytes);
		os.write(FIELD_SEPARATOR);
		os.write(fileHeaderPart2Bytes);
		os.write(HEADER_SEPARATOR);
		pd.setProgress((int) (((float) lengthBef) / length * 100));
		try
		{
		raf = new RandomAccessFile(file, "r");
		// Skips the part of the file the server already has.
		raf.seek(range);
		byte[] buffer = new byte[bufSize];
		int res;
		// Each pass adds the bytes just sent to lengthBef, so progress climbs toward 100 while the
		// file is written.
		while (!shutDown)
		{
			res = raf.read(buffer);
			if (res == -1)
			{
				if (shutDown)
				{
					return "";
				}
				// Closing delimiter: CRLF, two dashes, boundary, two dashes, CRLF.
				os.write(BOUNDARY_PREFIX);
				os.write(bytesData);
				os.write(STREAM_TERMINATOR);
				os.write(FIELD_SEPARATOR);
				os.flush();
				os.close();
				raf.close();
				// Held at 99 while the server answers, which also keeps the cancel button active.
				pd.setProgress(99);
				int statusCode = conn.getResponseCode();
				System.out.println(statusCode);
				// Any status other than 200 is thrown as an IOException carrying the code and
				// message.
				if (statusCode != HttpURLConnection.HTTP_OK) 
				{
					throw new IOException(conn.getResponseCode() + " : "
							+ conn.getResponseMessage());
				}
				InputStream retInput = conn.getInputStream();
				ByteArrayOutputStream retOut = new ByteArrayOutputStream();
				byte[] retBuf = new byte[bufSize];
				int ret;
				while ((ret = retInput.read(retBuf)) != -1) 
				{
					retOut.write(retBuf, 0, ret);
				}
				retOut.close();
				retInput.close();
				// If an error stream is also present, its body is returned instead of the normal
				// reply.
				InputStream errInput = conn.getErrorStream();
				pd.setProgress(100);
				if (errInput != null) 
				{
					ByteArrayOutputStream errOut = new ByteArrayOutputStream();
					byte[] errBuf = new byte[bufSize];
					int eet;
					while ((eet = errInput.read(errBuf)) != -1) 
					{
						errOut.write(errBuf, 0, eet);
					}
					errOut.close();
					errInput.close();
					try 
					{
						return errOut.toString("UTF-8");
					} 
					catch (UnsupportedEncodingException e) 
					{
						return errOut.toString();
					}
				}
				try 
				{
					return retOut.toString("UTF-8");
				} 
				catch (UnsupportedEncodingException e) 
				{
					return retOut.toString();
				}
			}
			os.write(buffer, 0, res);
			lengthBef += res;
			pd.setProgress((int) (((float) lengthBef) / length * 100));
		}
		// Reached only when shutDown was set during the file loop.
		return "";
		}
		finally
		{
			// Runs on every exit from the file loop, including cancel and errors, so the file and
			// connection are released.
			if (raf != null)
				raf.close();
			conn.disconnect();
		}
	}

	/**
	 * Returns the text after the last dot, so "clip.MP4" gives "MP4", or null when there is no
	 * dot; MimeUtil lowercases it before the lookup.
	 */
	private String getFileType(String fileName)
	{
		String fileType = null;
		if (fileName != null)
		{
			int idx = fileName.lastIndexOf('.');
			if (idx != -1)
			{
				fileType = fileName.substring(idx + 1);
			}
		}
		return fileType; 
	}

	/**
	 * Defaults used by the one-argument constructor: 1024-byte reads and 1024-byte chunks.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	private static final int DEFAULT_CHUNK_MODE = 1024;
}
