/*
 * Wraps a caller-supplied InputStream as a multipart body part that carries a filename, a
 * caller-declared length and a MIME type taken from the filename's extension. writeTo streams the
 * bytes through CacheProvider.copyStream with binary transfer encoding.
 */
package wf.rosetta_nomap.http;

import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.james.mime4j.MimeException;

public class CustomInputStreamBody extends AbstractContentBody 
{
	private String mFilename;
	/**
	 * Reported as given; it is never checked against the bytes actually written.
	 */
	private long mContentLength;
	private InputStream mInputStream;
	
	public CustomInputStreamBody (InputStream in, String filename,
			long contentLength)
	{
		super(mimeTypeOf(filename));
		mInputStream = in;
		mFilename = filename;
		mContentLength = contentLength;
	}

	/**
	 * The MIME type comes from the filename's extension; a missing or unknown extension gives
	 * application/octet-stream, as for any other stream body.
	 */
	private static String mimeTypeOf(String filename)
	{
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filename));
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Closes the stream at garbage collection if the caller has not.
		if (mInputStream != null)
			mInputStream.close();
		mInputStream = null;
		super.finalize();
	}
	@Override
	public String getFilename() 
	{
		return mFilename;
	}

	
	@Override
	public void writeTo(OutputStream outstream, int mode) throws IOException, MimeException 
	{
		// The stream is consumed, so a second call writes only what remains; mode is ignored.
		CacheProvider.copyStream(mInputStream, outstream);
	}
	
	@Override
	public String getCharset()
	{
		// Null means no charset parameter is added for this part.
		return null;
	}
	@Override
	public long getContentLength()
	{
		return mContentLength;
	}
	@Override
	public String getTransferEncoding()
	{
		return "binary";
	}


}
