package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads a packed resource file: a header, typed properties, styled sections and per-language image
 * resources. File 0 is cached in memory after the first setLocale so later reads of it skip the
 * jar.
 */
public class Resources
{
	private boolean needsLoad = true;
	
	private String language;
	private int[] version; // maj, min, rev
	private int revision;
	private String languages;
	
	private Hashtable properties; // id -> val
	private Hashtable sections; // Byte -> TextMetrics
	private Hashtable resources; // id -> DataEntry
	
	private String locale; // current locale
	
	static private byte[] original = null;
	
	/* non-localized construction */
	public Resources() throws IOException
	{
		DataInputStream in = null;
		try
		{
			in = openResource(0);
			
			readHeader(in, true);
			readProperties(in);
		}
		
		finally
		{
			if(in!=null)
			{
				in.close();
				in = null;
			}
		}
	}
	
	public final void setLocale(String newLocale)
	throws IOException
	{
		// The first call copies file 0 into a static buffer. It opens the stream twice, once to
		// learn how many bytes it holds and once to fill a buffer of exactly that length.
		if(needsLoad)
		{
			String path = "/0.res";
			byte[] tmp = null;
			DataInputStream in = null;
			InputStream stream = null;
			
			try
			{
				stream = Resources.class.getResourceAsStream(path);
				
				// available() may under-report, so the buffer has a floor of 150000 bytes. A file
				// larger than the buffer is cut to the buffer's length.
				int size = stream.available();
				
				/* read buffer holds at least 150000 bytes */
				if(150000>size)
					size = 150000;
				
				tmp = new byte[size];
				
				in = new DataInputStream(stream);
				
				int len = 0;
				for(int n; (n = in.read(tmp, len, tmp.length-len)) > 0; len += n);
				// The array only records the length. Its contents are filled by the second read
				// below.
				original = new byte[len];
			}
			
			finally
			{
				// Closing the DataInputStream also closes the wrapped stream, so stream is cleared
				// to skip a second close.
				if(in!=null)
				{
					try {
						in.close();
					} 
					catch(Throwable t) {}
					
					in = null;
					stream = null;
				}
				
				if(stream!=null)
				{
					try {
						stream.close();
					} 
					catch(Throwable t) {}
					
					stream = null;
				}
			}
			
			try
			{
				stream = Resources.class.getResourceAsStream(path);
				
				new DataInputStream(stream).readFully(original);
			}
			
			finally
			{
				if(stream!=null)
				{
					try {
						stream.close();
					} 
					catch(Throwable t) {}
					
					stream = null;
				}
			}
			
			// Runs once, after the cache is built, and before any section is parsed below.
			TextMetrics.initMetrics();
			needsLoad = false;
		}
		
		DataInputStream in = null;
		
		// Returns early when the locale is unchanged or both old and new are null. A null
		// newLocale with a non-null current locale goes on and fails in startsWith.
		if(locale==null)
		{
			if(newLocale==null)
				return;
		}
		
		else if(locale.equals(newLocale))
			return;
		
		locale = newLocale;
		
		boolean asianLocale = newLocale.startsWith("zh");

		try
		{
			in = openResource(0);
		
			// The header is re-read in full here, unlike the constructor's partial read.
			// Properties are merged into the existing table, so later values overwrite earlier
			// ones with the same id.
			readHeader(in, false);
			readProperties(in);
			readSections(in);
		
			// Must run before readResources, which compares each set's language with the language
			// field set here.
			selectLanguage(languages);
			
			readResources(in);
		}
		
		finally
		{
			if(in!=null)
			{
				try {
					in.close();
				} 
				catch(Throwable t) {}
				
				in = null;
			}
		}
	}
	
	/**
	 * Scans a comma-separated list of codes such as "en,pt_BR". A code matching both language and
	 * country wins at once. A bare language match outranks the first match that carries a country.
	 * With no match, the result is "en".
	 */
	private String selectLanguage(String codes)
	{
		language = locale;
		
		int idx = 0;
		int start = 0;
		
		LocaleInfo installed = LocaleInfo.getCurrent(); // get installed locale
		
		String installedLanguage = installed.getLanguage(); // installed language
		String installedCountry = installed.getCountry(); // installed territory
		
		String select = null;
		
		while(start<codes.length())
		{
			try {
			
				boolean tryLang = false;
				boolean tryCountry = false; // dup country specific
				boolean langSelected = false;
				
				idx = codes.indexOf(",", start);
				
				// The last code may have no trailing comma; it then runs to the end of the list.
				if(idx==-1)
					idx = codes.length();
				
				String coded = codes.substring(start, idx);
				
				start += coded.length()+1; // proceed with next language code
				
				// Codes longer than 2 are taken to be "ll_CC", so the country starts at index 3.
				if(coded.length()>2)
				{
					tryLang = true;
					
					String country = coded.substring(3);
					
					if(country.equals(installedCountry))
						tryCountry = true;
				}
				
				if(coded.startsWith(installedLanguage))
				{
					langSelected = true;
				}
				
				if(tryCountry && langSelected)
				{
					select = coded; // 1st priority
					break; // finished
				}
				
				else if(langSelected && !tryLang)
				{
					select = coded; // 2nd priority
				}
				
				else if(tryLang && langSelected && select==null)
				{
					select = coded; // 3rd priority
				}
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		if(select!=null)
            language = select;
        else
            language = "en";
		
		return language;
	}
	
	/**
	 * Open data input stream for given resource.
	 * @param id resource file number
	 * @return opened stream
	 */
	public static DataInputStream openResource(int id) throws IOException
	{
		InputStream in = null;
			
		if(id==0 && original!=null)
			in = new ByteArrayInputStream(original);
	
		else
		{
			String path = new StringBuffer().append("/").append(id).append(".res").toString();
			in = Resources.class.getResourceAsStream(path);
		
			if(in == null)
			{
				throw new IOException(path);
			}
		}
		
		return new DataInputStream(in);
	}
	
	/**
	 * Get resources version.
	 */
	public final String getVersion()
	{
		StringBuffer buf = new StringBuffer(8);
		
		buf.append(version[0]).append('.')
		   .append(version[1]).append('.')
		   .append(version[2]);
		
		return buf.toString();
	}
	
	/**
	 * Gets revision stored with the resources version
	 */
	public final int getRevision()
	{
		return revision;
	}
	
	private Object lookupProperty(short id)
	{
		return properties.get(new Short(id));
	}
	
	/**
	 * @param id resource identifier
	 */
	public final String getString(short id)
	{
		return (String)lookupProperty(id);
	}
	
	/**
	 * @param id resource identifier
	 */
	public final int getInt(short id)
	{
		Object t = lookupProperty(id);
		
		if(t == null)
			throw new FatalError("int val not found [ 0x" + Integer.toHexString(id) + " ]");
		
		return ((Integer)t).intValue();
	}
	
	public final boolean getBoolean(short id)
	{
		Object t = lookupProperty(id);
		
		if(t == null)
		{
			return false;
		}
		
		return ((Boolean)t).booleanValue();
	}

	/*
	 * Retrieves a section corresponding to an id. 
	 * @param id section identifier.
	 */
	public final TextMetrics getSection(byte id)
	{
		return (TextMetrics) sections.get(new Byte(id));
	}
	
	/*
	 * Retrieves a resource corresponding to an id.
	 * A missing resource raises an undeclared IOException.
	 * @param id resource identifier.
	 */
	public final DataEntry getResource(short id)
	{
		try
		{
			DataEntry ref = (DataEntry) resources.get(new Short(id));
			if(ref == null)
				throw new IOException("missing resource 0x" +
									  Integer.toHexString(id));
			
			return ref;
		}
		
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	/* Return text of resource. */
	
	public final String getResourceText(short id)
	{
		String info = null;
		
		try
		{
			info = getResource(id).readText();
		}
		
		catch(Throwable t)
		{
			info = new StringBuffer().append("0x").append(Integer.toHexString(id)).toString();
		}
		
		return info;
	}
	
	private void readHeader(DataInputStream in, boolean partial)
	throws IOException
	{
		short magic = in.readShort(); // magic
		
		if(magic != 0x2580)
			throw new IOException("bad resource");
		
		in.readUTF();
		in.readUTF();
		
		version = new int[3]; // init version record
	
		version[0] = in.readByte(); // major
		version[1] = in.readByte(); // minor
		version[2] = in.readByte(); // revision
	
		revision = in.readInt();
		
		in.readLong(); // creation date
		
		languages = in.readUTF();
	}
	
	private void readProperties(DataInputStream in)
	throws IOException
	{
		short count = in.readShort();

		if(properties==null)
            properties = new Hashtable(count);

		for(int i=0; i<count; i++)
		{
			Short id = new Short(in.readShort()); // id
			byte type = in.readByte(); // type
			
			switch(type)
			{
			case 1:
				
				Object info = in.readUTF();
				properties.put(id, info);
				break;
				
			case 2:
				info = new Integer(in.readInt());
				properties.put(id, info);
				break;
				
			case 3:
				info = new Boolean(in.readBoolean());
				properties.put(id, info);
				break;
				
			/* encoded string */
			case 7:	
				// The length byte is stored offset by 7. Each character takes three bytes: the
				// first is shifted left by 4 and added to the third, the second byte is discarded,
				// and the sum is XORed with j+107.
				int len = in.readByte()-7;
				StringBuffer buf = new StringBuffer();
				
				for(int j=0; j<len; j++)
				{
					byte v = in.readByte();
					byte w = in.readByte();
			
					char c = (char)((v<<4)+in.readByte());
					
					c ^= (j+107);
					buf.append(c);
				}
				
				info = buf.toString();
				properties.put(id, info);
				break;
				
			default:
				throw new IOException("bad property [ " + type + " ]");
			}
		}
	}
	
	private void readSections(DataInputStream in)
	throws IOException
	{
		short count = in.readShort(); // number of sections
		
		if(sections==null)
            sections = new Hashtable(count);
		
		for(int i=0; i<count; i++)
		{
			TextMetrics section = new TextMetrics(in);
			sections.put(section.getKind(), section);
		}
	}
	
	/**
	 * The first set is always loaded as the base. Later sets load only if their language equals
	 * the selected one, and an entry already present re-reads its header, so a matching set
	 * overrides the base. Unmatched entries are still parsed through a throwaway DataEntry to keep
	 * the stream aligned.
	 */
	private void readResources(DataInputStream in)
	throws IOException
	{
		short set = in.readShort(); // number of sets
		
		DataEntry skipped = null;
	
		for(int i=0; i<set; i++)
		{
			String lang = in.readUTF();
			short stored = in.readShort();
	
			/*
			 * check the language
			 */
			boolean match = true;
			
			if(resources==null)
                resources = new Hashtable(stored);
			
			else if(i>0)
			{
				match = (language!=null && language.equals(lang));
			}
			
			for(int j=0; j<stored; j++)
			{
				Short id = new Short(in.readShort());
				
				if(match)
				{
					DataEntry ref = (DataEntry)resources.get(id);
					
					if(ref==null)
                        resources.put(id, new DataEntry(in));
					
					else
                        ref.readHeader(in);
				}
				
				else
				{
					if(skipped==null)
                        skipped = new DataEntry(in);
					
					else
                        skipped.readHeader(in);
				}
			}		
		}
	}
	
	/**
	 * Verify if the given language-code is
	 * supported/declared in resources.
	 * @param lang a language code
	 * @return true, if language is supported.
	 */
	
	public final boolean isLanguageSupported(String lang)
	{
		if(lang == null)
			return false;
		
		// This is a substring search, so a short code like "e" also matches "en".
		int idx = languages.indexOf(lang.toLowerCase());
		
		if(idx!=-1)
			return true;
		
		return false;
	}
	
	/* rethrows a checked exception without declaring it */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
