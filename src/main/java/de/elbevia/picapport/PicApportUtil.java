package de.elbevia.picapport;

import de.elbevia.imageutils.CcJpegUtils;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import net.essc.util.GenImage;
import net.essc.util.GenLog;
import net.essc.util.StringUtil;

import org.imgscalr.Scalr;

/**
 * This class contains util methods for PicApport
 */
public final class PicApportUtil {
    /**
     * Lock object for the lazy creation of the dummy thumbnail.
     */
    private static Object dummyThumbSem= new Object();
    /**
     * Stays null until a creation succeeds; after a failure the next call tries again.
     */
    private static volatile byte [] dummyThumbData = null;

	/** Language bundle for this application. */
	private static final transient ResourceBundle res =
        ResourceBundle.getBundle("de.elbevia.picapport.Res");

    private static final transient String [] MONTH_3= res.getStringArray("Month3");

    /** Special characters (accented letters, umlauts etc.) that are replaced,
     * see DST for the replacements.
     */
    private static char [][] SRC = {
        { '\u00c0'}, // À
        { '\u00c1'}, // Á
        { '\u00c2'}, // Â
        { '\u00c3'}, // Ã
        { '\u00c4'}, // Ä
        { '\u00c5'}, // Å
        { '\u00c6'}, // Æ
        { '\u00c7'}, // Ç
        { '\u00c8'}, // È
        { '\u00c9'}, // É
        { '\u00ca'}, // Ê
        { '\u00cb'}, // Ë
        { '\u00cc'}, // Ì
        { '\u00cd'}, // Í
        { '\u00ce'}, // Î
        { '\u00cf'}, // Ï
        { '\u00d0'}, // Ð
        { '\u00d1'}, // Ñ
        { '\u00d2'}, // Ò
        { '\u00d3'}, // Ó
        { '\u00d4'}, // Ô
        { '\u00d5'}, // Õ
        { '\u00d6'}, // Ö
        { '\u00d8'}, // Ø
        { '\u00d9'}, // Ù
        { '\u00da'}, // Ú
        { '\u00db'}, // Û
        { '\u00dc'}, // Ü
        { '\u00dd'}, // Ý
        { '\u00df'}, // ß
        { '\u00e0'}, // à
        { '\u00e1'}, // á
        { '\u00e2'}, // â
        { '\u00e3'}, // ã
        { '\u00e4'}, // ä
        { '\u00e5'}, // å
        { '\u00e6'}, // æ
        { '\u00e7'}, // ç
        { '\u00e8'}, // è
        { '\u00e9'}, // é
        { '\u00ea'}, // ê
        { '\u00eb'}, // ë
        { '\u00ec'}, // ì
        { '\u00ed'}, // í
        { '\u00ee'}, // î
        { '\u00ef'}, // ï
        { '\u00f0'}, // ð
        { '\u00f1'}, // ñ
        { '\u00f2'}, // ò
        { '\u00f3'}, // ó
        { '\u00f4'}, // ô
        { '\u00f5'}, // õ
        { '\u00f6'}, // ö
        { '\u00f8'}, // ø
        { '\u00f9'}, // ù
        { '\u00fa'}, // ú
        { '\u00fb'}, // û
        { '\u00fc'}, // ü
        { '\u00fd'}, // ý
        { '\u00ff'}, // ÿ
        { '\u00b5'}  // µ
    };

    /** Replacement characters for the characters in SRC. */
    private static char [][] DST = {
        { 'A'     }, // À
        { 'A'     }, // Á
        { 'A'     }, // Â
        { 'A'     }, // Ã
        { 'A','E' }, // Ä
        { 'A'     }, // Å
        { 'A'     }, // Æ
        { 'C'     }, // Ç
        { 'E'     }, // È
        { 'E'     }, // É
        { 'E'     }, // Ê
        { 'E'     }, // Ë
        { 'I'     }, // Ì
        { 'I'     }, // Í
        { 'I'     }, // Î
        { 'I'     }, // Ï
        { 'D'     }, // Ð
        { 'N'     }, // Ñ
        { 'O'     }, // Ò
        { 'O'     }, // Ó
        { 'O'     }, // Ô
        { 'O'     }, // Õ
        { 'O','E' }, // Ö
        { 'O'     }, // Ø
        { 'U'     }, // Ù
        { 'U'     }, // Ú
        { 'U'     }, // Û
        { 'U','E' }, // Ü
        { 'Y'     }, // Ý
        { 's','s' }, // ß
        { 'a'     }, // à
        { 'a'     }, // á
        { 'a'     }, // â
        { 'a'     }, // ã
        { 'a', 'e'}, // ä
        { 'a'     }, // å
        { 'a'     }, // æ
        { 'c'     }, // ç
        { 'e'     }, // è
        { 'e'     }, // é
        { 'e'     }, // ê
        { 'e'     }, // ë
        { 'i'     }, // ì
        { 'i'     }, // í
        { 'i'     }, // î
        { 'i'     }, // ï
        { 'd'     }, // ð
        { 'n'     }, // ñ
        { 'o'     }, // ò
        { 'o'     }, // ó
        { 'o'     }, // ô
        { 'o'     }, // õ
        { 'o', 'e'}, // ö
        { 'o'     }, // ø
        { 'u'     }, // ù
        { 'u'     }, // ú
        { 'u'     }, // û
        { 'u','e' }, // ü
        { 'y'     }, // ý
        { 'y'     }, // ÿ
        { 'u'     }  // µ
    };

    /** The number of direct shots see shuffle feature getRandomFromBitSet()*/
    private static final int NUM_DIRECT_SHOTS = 10000;

    /*------------------------------------------------------------*/

    /** getAbsolutePath returns the canonical file path or the absolute
     * path if the canonical path can't be determined.
     * @param file the requested physical file
     * @return Absolute pfad name.
     */
    public static final String getAbsolutePath( File file) {
        // The canonical path resolves ".." and links; if it cannot be determined, the absolute
        // path is used instead.
        try{
            return file.getCanonicalPath();
        }catch( IOException e){
            return file.getAbsolutePath();
        }
    }

    /*------------------------------------------------------------*/

    /**
     * Trims a leading quote and, if present, the matching last quote,
     * e.g. "Hallo" ->    Hallo
     *      Abend""   -> Abend""
     *      "TH"TP    -> TH"TP
     * @param in        The string to check for quotes
     * @return  the string without quotes
     */
    public static final String removeQuotes( String in){
        // Only a leading quote starts the trimming: "\"Hallo\"" gives Hallo, a lone "\"" gives "",
        // and an empty string is returned as is.
        int start= 0;
        int length= in.length();
        if( length > 0){
            if( in.charAt( 0) == '"'){
              start++;
              length--;
              // After the decrement, length is the index of the last character.
              if( (length > 0) && (in.charAt(length) == '"')){
                  length--;
              }
            }
            if( length > 0){
               return in.substring( start, length+start);
            }
            return "";
        }
        return in;
    }

    /*------------------------------------------------------------*/

    /**
     * translateKeyForNls tries to make a given text acceptable
     * for properties files by replacing the characters in SRC
     * with those in DST.
     *
     * @param s             The string to check for
     * @param bStrongMode   Mode flag passed to StringUtil.substString
     * @return The translated string.
     */
    public static final String translateKeyForNls( String s, boolean bStrongMode){
        // SRC and DST are paired by index, so an entry added to one needs an entry at the same
        // position in the other.
        return StringUtil.substString( s.toCharArray(), SRC, DST, bStrongMode);
    }

    /*------------------------------------------------------------*/

    /** @return Month name, first 3 characters
     * @param month month of year in JAVA format
     */
    public static String getMonth3( int month){
        try {
            // An index outside MONTH_3 returns "" instead of throwing.
            return MONTH_3[ month];
        }catch( Exception e){
            return "";
        }
    }

    /*------------------------------------------------------------*/

    /** Create random number in the boundaries lower (inclusive)
     * and upper (exclusive).
     * @return random number between lower included and upper excluded
     * @param    lower    Kleinstmöglicher Zufallszahlenwert (incl.)
     * @param    upper    Größstmöglicher Zufallszahlenwert (excl.)
     */
    public static final int getRandom(int lower, int upper) {
        // Example: lower 0 and upper 10 give Math.random() * 10, truncated to 0..9.
        return (int) ( Math.random()* (upper - lower) + lower);
    }

    /*------------------------------------------------------------*/

    /** getRandomFromBitSet returns a RANDOM bit number which is set in the
     * shadow BitSet and removes it from the shadow.
     * If the shadow BitSet is empty it is refilled from bits (shuffle feature).
     * After <tt>NUM_DIRECT_SHOTS</tt> random misses the next set bit of the shadow is used.
     * @param bits        BitSet with all selectable bits
     * @param shadow      BitSet with the bits not yet selected; the selected bit is removed
     * @return            The selected bit number
     * @throws IllegalStateException     if the search failed
     * @throws IllegalArgumentException  if the source bit set is empty
     */
    public static final int getRandomFromBitSet ( BitSet bits,
                                                  BitSet shadow){
    	// Resulting random number
        int rnd=-1;
        // An empty source set would leave nothing to choose, even after a refill.
        if (bits.isEmpty())
        {
          throw new IllegalArgumentException("At least one bit must be set.");
        }
        if (shadow.isEmpty())
        {
          // The shadow is refilled only when it is exhausted, so every bit is returned once per
          // round before any bit repeats.
          shadow.or(bits);
        }
        // bits.length() is the highest set bit plus one, e.g. bits {2,5} give probes in 0..5;
        // shadow bits above that range are found only by the fallback below.
        for( int i=0;i<NUM_DIRECT_SHOTS;i++){
        	rnd=PicApportUtil.getRandom( 0, bits.length());
            if( shadow.get( rnd)){
            	shadow.clear( rnd);
                return rnd;
            }
        }
        // After all misses, rnd holds the last probe: if it is even, the next set bit at or after
        // it is taken, wrapping to 0; if it is odd, the first set bit is taken.
        if (rnd%2 == 0){
	        rnd = shadow.nextSetBit(rnd);
	        if (rnd < 0){
	          rnd = shadow.nextSetBit(0);
	        }
        }else{
		      rnd = shadow.nextSetBit(0);
	    }
        // Reached only if the shadow has no set bit at all.
        if (rnd < 0){
            throw new IllegalStateException( "Could not find a bit set in shadow");
        }
        shadow.clear( rnd);
        return rnd;
    }

    /*------------------------------------------------------------*/

    /** Tries to find one of the patterns from list into a string
     * @param  patList A list of patters to search within in
     * @param  in the string to search in
     * @return the matching pattern or null
     */
    public static final Pattern findStringInPatternList( List<Pattern> patList, String in){
        // The first pattern in list order wins; find() matches anywhere in the string, not the
        // whole string.
        for( Pattern aktPat: patList){
            Matcher m = aktPat.matcher( in);
            if( m.find()){
                return aktPat;
            }
        }
        return null;
    }

    /**
     * True only if path filters are configured and one of them matches the absolute path.
     */
    public static final boolean shouldFotoFileRemoved( File f){
        if( PicApportProperties.getInstance().hasPathFilters()){
            Pattern pat = null;
            // The assignment keeps the matching pattern for the log message.
            if(( pat = findStringInPatternList( PicApportProperties.getInstance().getPathFiltersPatterns(),
                                                f.getAbsolutePath())) != null){
            	if( GenLog.isTracelevel( 2) ){
            		GenLog.dumpWarningMessage(
                   "PhotoCrawler.addDirectory.rejected: "+
                         f.getAbsolutePath()+" Regexp:<"+pat.pattern()+">");
	            }
            	return true;
            }
        }
        return false;
    }

    /*------------------------------------------------------------*/

    /**
     * Creates the dummy thumbnail once and returns the cached data
     * @return the thumbnail data
     */
    public static byte[] getDummyThumb() {
        // The lock makes sure concurrent callers build the image only once.
        synchronized( dummyThumbSem){
        	if( dummyThumbData == null){
        		ImageIcon ico = GenImage.iconFactory( "dummy.jpg");
        		// TYPE_INT_RGB has no alpha channel, matching the JPEG output written below.
        		BufferedImage buffImg = new BufferedImage( ico.getIconWidth(), ico.getIconHeight(), BufferedImage.TYPE_INT_RGB);
	            Graphics   g = buffImg.getGraphics();
	            g.drawImage(ico.getImage(), 0, 0, null);
	            // imgscalr keeps the aspect ratio, so neither side exceeds the configured thumb
	            // height.
	            BufferedImage scaledImg = Scalr.resize( buffImg,
	                                    PicApportProperties.getInstance().getThumbHeight());
	            ByteArrayOutputStream bs = null;
	            try{
	            	bs = new ByteArrayOutputStream();
	            	CcJpegUtils.getInstance().writeImage( scaledImg, bs);
	            	// Assigned only on success; after a failure this call returns null.
	            	dummyThumbData = bs.toByteArray();
	            }catch( Exception e) {
	            	if( GenLog.isTracelevel( 4) ){
	            		GenLog.dumpException(e);
	            	}else{
	            		GenLog.dumpExceptionError( "PicApportUtil.getDummyThumb", e);
	            	}
	            }finally{
	            	if( bs != null){
	            		try{
	            			bs.close();
	            		}catch( IOException e){
	                        GenLog.dumpException(e);
	            		}
	            	}
	            }
             }
        	return dummyThumbData;
        }
     }


    /**
     * Matches any character that is not a Unicode letter, an ASCII digit or an underscore.
     */
    private final static Pattern PATTERN = Pattern.compile("[^\\p{L}0-9_]");
    private final static int MAX_LENGTH = 127;

    /**
     * Takes a string and escapes it to a valid windows filename. Nothing will be replaced if the name is null.
     *
     * @param name a java string representation of a filename
     * @return the escaped string, an empty String is returned if null was given as parameter
     */
    public static String escapeStringAsFilename( String name) {
        if( null == name) {
        	return "";
        }

        final StringBuffer sb = new StringBuffer();
        final Matcher m = PATTERN.matcher( name);
        while( m.find()){
             m.appendReplacement( sb, "_");
        }
        m.appendTail( sb);
        // Runs of underscores collapse to one, e.g. "a  b!!c" becomes "a_b_c".
        String result = sb.toString().replaceAll( "_+", "_");
        // Truncation comes after collapsing, so the 127-character limit applies to the final text;
        // the cut may leave a trailing underscore, which is removed next.
        result = result.substring( 0, Math.min( result.length(), MAX_LENGTH));

        // One underscore at each end is enough because runs are already collapsed: "  Foto 1.jpg"
        // becomes "Foto_1_jpg", and "!!!" becomes "".
        if( result.endsWith( "_") ) {
        	result = result.substring( 0, result.length()-1);
        }

        if( result.startsWith( "_") ) {
        	result = result.substring( 1);
        }

        return result;
    }

    /**
     * Creates the cache path derived from the given foto path
     * @return file cache file
     */

    public static File getCachePath( File fotoFile, File cacheDir) throws IOException{
    	// "C:\Fotos\a.jpg" becomes "C_\Fotos\a.jpg". The Java literal "\\\\" is two backslashes,
    	// as at the start of a UNC path, so "\\nas\f\b.jpg" becomes "_smb_\nas\f\b.jpg".
    	String path = fotoFile.getCanonicalPath().replace( ":", "_").replace( "\\\\", "_smb_"+File.separator);
    	// On Unix the path starts with "/", which doubles the separator; File normalizes this on
    	// construction.
    	return new File( cacheDir.getCanonicalPath() +  File.separator + path);
    }


}   // CLASS PicApportUtil
