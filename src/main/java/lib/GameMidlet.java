/*
 * Serves as the abstract base MIDlet a game extends. The constructor stores the instance, reads
 * JAD properties into static flags and builds the single GameScreen canvas. The lifecycle methods
 * drive that canvas through static flags on GameScreen. Static helpers cover drawing, resources,
 * record storage, randomness and tweening, and those using instance or canvas rely on the
 * constructor having run. Sprite layers live in a plain Object[] made by createSpriteStore and
 * read back by casting accessors, and updateSprites paints them offset by the shared scrollX and
 * scrollY. The empty hooks at the end are defaults that subclasses override.
 */
package lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameMidlet extends MIDlet {

	/**
	 * Assigned in the constructor; readResource, flashBacklight, vibrate and quit all go through
	 * it.
	 */
	public static GameMidlet instance;
	/**
	 * Set to true by quit just before notifyDestroyed.
	 */
	static boolean destroyed;
	static GameScreen canvas;
	static boolean nativeSoftkeys;
	/**
	 * Stays true unless the AffirmativeSoftkeyLeft property is exactly "0", so a missing property
	 * keeps the left default.
	 */
	static boolean affirmativeSoftkeyLeft = true;
	
	static String version;
	
	/**
	 * Scroll offsets in pixels; updateSprites subtracts them, scaled per layer, from every sprite
	 * position.
	 */
	static int scrollX;
	static int scrollY;
	
	static boolean soundSupported;
	static boolean flashLightsSupported;
	static boolean vibrationSupported;
	
	/**
	 * Seeded with the current time so sequences differ between runs.
	 */
	static Random random = new Random( System.currentTimeMillis() );
	
    private boolean firstStart = true;	
    
    // Computes the next pseudo-random integer.
    public static int nextRandom() {
    	int r = random.nextInt();
    	// Negative results are negated, so -7 becomes 7.
    	if ( r < 0 )
    		r = -r;
    	return r;
    }
    
    // Clamps a value into the closed interval [min, max].
    public static int clamp( int value, int min, int max ) {
    	if ( value < min )
    		return min;
    	if ( value > max )
    		return max;
    	return value;
    }
	
	/**
	 * Maps a signed byte to 0..255: non-negative values pass through and negative ones get 256
	 * added, so -1 gives 255 and -128 gives 128.
	 */
	public static short unsignedByte( byte b ) {
        if ( b >= 0 )
            return (short) b;
        else
        	return (short) ( 256 + b );
	}
	
	// Returns the coordinate needed to center a block of a given size within a container.
	public static int centerPosition( int location, int containerSize, int contentSize ) {
		// Subtraction binds tighter than the shift, so half the leftover space is added: location
		// 10, container 100, content 40 gives 10 + 30 = 40.
		return location + ( containerSize - contentSize >> 1 );
    }
	
	/**
	 * Reads the application properties and creates the game canvas.
	 */	
    public GameMidlet() {
        instance = this;
        // For these flags only the exact value "1" enables a feature; an absent property yields
        // null and leaves it false.
        nativeSoftkeys = "1".equals( getAppProperty( "NativeSoftkeys" ) );
        affirmativeSoftkeyLeft = !"0".equals( getAppProperty( "AffirmativeSoftkeyLeft" ) );
        
        if ( "1".equals( getAppProperty( "HasVolumeControl" ) ) ) {
		}
        
        soundSupported = "1".equals( getAppProperty( "HasSoundSupport" ) );
        flashLightsSupported = "1".equals( getAppProperty( "HasFlashLightsControl" ) );
        vibrationSupported = "1".equals( getAppProperty( "HasVibrationControl" ) );

        // Falls back to 1.0.0 when the property is absent.
        if ( ( version = getAppProperty( "MIDlet-Version" ) ) == null )
        	version = "1.0.0";

        canvas = new GameScreen();
    }
    
	public static String getVersion() {
		return version;
	}

	public static int getCanvasWidth() {
		// Reports the canvas buffer size rather than the Canvas's own getWidth and getHeight.
		return canvas.bufferWidth();
	}
	
	public static int getCanvasHeight() {
		return canvas.bufferHeight();
	}

    /**
     * Shows the canvas and starts its thread on first start; afterwards resumes the canvas.
     */    
	public void startApp() {
        // firstStart separates the first start from later resumes, so setCurrent and the canvas
        // thread happen once.
        if ( firstStart ) {
            firstStart = false;
         	Display.getDisplay( this ).setCurrent( canvas );
            new Thread( canvas ).start();
        } else if ( canvas != null ) {
			// A resume does not call setCurrent again; it clears paused and raises pendingShow for
			// the canvas to act on.
			GameScreen.paused = false;
			GameScreen.pendingShow = true;        	
        }
    }
    
   	public void pauseApp() {
        // If pausing happens before the first start, the MIDlet reports the pause itself.
        // Otherwise the canvas is marked paused with pendingHide set.
        if ( firstStart )  {
            notifyPaused();
        } else if ( canvas != null ) {
			GameScreen.paused = true;
			GameScreen.pendingHide = true;        	
        }
   	}    
   	
    public void destroyApp( boolean unconditional ) {
    }

    /**
     * Pauses the canvas and ends the MIDlet.
     */   
    public static void quit() {
		// Both flags are set before notifyDestroyed, which does not call destroyApp.
		GameScreen.paused = true;
		
		destroyed = true; 
    	instance.notifyDestroyed();
	}
    
	public static boolean isAffirmativeSoftkeyLeft() {
		return affirmativeSoftkeyLeft;
	}    
    
    public static boolean isNativeSoftkeys() {
		return nativeSoftkeys;
	}
    
    /**
     * Sets the left and right softkey labels.
     */    
    public static void setLabels( String leftLabel, String rightLabel ) {
    	GameScreen.leftLabel = leftLabel;
    	GameScreen.rightLabel = rightLabel;
    }
    
    public static String getLeftLabel() {
		return GameScreen.leftLabel;
	}

	public static String getRightLabel() {
		return GameScreen.rightLabel;
	}    
    
    public static void setLabelColor( int color ) {
    	GameScreen.color = color; 
    }
    
    public static void flashBacklight( int duration ) {
    	Display.getDisplay( instance ).flashBacklight( duration );
    }
    
    public static void vibrate( int duration ) {
    	// Negative durations become 0, since Display.vibrate rejects negative values with
    	// IllegalArgumentException. A zero duration stops vibration.
    	Display.getDisplay( instance ).vibrate( Math.max( 0, duration ) );
    }
    
    public static boolean isSoundSupported() {
		return soundSupported;
	}
    
    public static boolean isFlashLightsSupported() {
		return flashLightsSupported;
	}
    
    public static boolean isVibrationSupported() {
		return vibrationSupported;
	}    
    
    /**
     * Draws text with a system font; returns false for any other font object.
     */   
    public static boolean drawText( Object font, int color, String text, int x, int y, int anchor ) {
    	if ( font instanceof javax.microedition.lcdui.Font ) {    		
    		GameScreen.canvasGraphics.setFont( (javax.microedition.lcdui.Font) font );
    		GameScreen.canvasGraphics.setColor( color );    		
    		GameScreen.canvasGraphics.drawString( text, x, y, anchor );
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Returns the height of a system font, or -1 for any other font object.
     */   
    public static int getFontHeight( Object font ) { 
    	if ( font instanceof javax.microedition.lcdui.Font ) {    		    		
    		return ( (javax.microedition.lcdui.Font) font ).getHeight();
    	}

		return -1;    	
    }

    /**
     * Returns the width of the text in a system font, or -1 for any other font object.
     */   
    public static int measureString( Object font, String text ) {
    	if ( font instanceof javax.microedition.lcdui.Font ) {    		    		
    		return ( (javax.microedition.lcdui.Font) font ).stringWidth( text );
    	}

		return -1;
    }
    
    /**
     * Splits a text resource into lines, dropping the character before each line feed.
     */   
    public static String[] readLines( String path ) {
        byte[] buffer;
        int numLines;
        String[] lines;

        // Determine the number of lines.
        if ( ( buffer = readResource( path ) ) == null || buffer.length == 0 ) {
        	return new String[ 0 ];
        } else {
            // The first pass counts line feeds, plus one for a final line without a trailing line
            // feed. For "a\r\nb" that is one feed plus the unterminated "b", two lines.
            for ( int i = numLines = 0; i < buffer.length; ++i ) {
                if ( buffer[ i ] == '\n' )
                    ++numLines;
            }
            
            if ( buffer[ buffer.length - 1 ] != '\n' )
    			++numLines;

            lines = new String[ numLines ];
        
            // Parse the lines.
            int start = 0;
            for ( int i = numLines = 0; i < buffer.length; ++i ) {
                if ( buffer[ i ] == '\n' ) {
                    // The length i - start - 1 drops the byte before each line feed, usually a
                    // carriage return: for "a\r\n", start 0 and i 2 give "a". Math.max turns the
                    // -1 of an empty line into 0. Bytes are decoded with the platform default
                    // encoding.
                    lines[ numLines++ ] = new String( buffer, start, Math.max( 0, i - start - 1 ) );
                    start = i + 1;
                }
            }
            
            // An unterminated last line keeps all its bytes, with nothing dropped.
            if ( start < buffer.length )
                lines[ numLines++ ] = new String( buffer, start, buffer.length - start );

            return lines;
        }
    }
    
    /**
     * Reads a whole resource into a byte array, or returns null on failure.
     */   
    public static byte[] readResource( String path ) {
        try {
            InputStream is = instance.getClass().getResourceAsStream( path );

            // Reads in 2048-byte chunks (2 << 10).
            byte[] data = new byte[ 2 << 10 ];
            int bytesRead;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // A missing resource gives a null stream, so this read throws and the catch returns
            // null.
            while ( ( bytesRead = is.read( data ) ) != -1 )
                bytes.write( data, 0, bytesRead );

            is.close();
            return bytes.toByteArray();
        } catch ( Exception e ) {
			return null;
        }
    }
    
    /**
     * Loads an image resource, or returns null on failure.
     */   
    public static Image loadImage( String path ) {
    	try {
    	    // Only IOException becomes null; other exceptions from createImage propagate.
    	    return Image.createImage( path );
    	} catch ( IOException e ) {
			return null;
    	}
    }
    
    /**
     * Paints the sprites of each enabled layer, offset by a percentage of the scroll position.
     */   
    public static void updateSprites( Object[] data ) {
    	Vector[] layers = getSpriteLists( data );
    	int[][] scales = getScales( data );
    	boolean[] enabled = getEnabledFlags( data );
    	
    	for ( int i = 0; i < layers.length; ++i ) {
    		if ( enabled[ i ] ) {
    			Vector layer = layers[ i ];
    			// The scale is a percentage of the scroll, truncated by integer division: scrollX
    			// 200 at scale 50 gives dx 100, and scale 0 pins the layer in place.
    			int dx = scrollX * scales[ i ][ 0 ] / 100;
    			int dy = scrollY * scales[ i ][ 1 ] / 100;
    			
    			for ( int j = 0; j < layer.size(); ++j ) {
    				Painter sprite = (Painter) layer.elementAt( j );
    				// The offset applies only to painting; the sprite's stored x and y are
    				// unchanged.
    				sprite.paint( sprite.x - dx, sprite.y - dy );
    			}
    			
    			GameScreen.resetClip();
    		}
    	}
    }
    
    /**
     * Builds a three-slot store: a Vector of Painters per layer, an int[length][2] of x/y scale
     * percentages starting at 100, and enabled flags starting true. Every accessor indexes all of
     * them by the same layer number, which must lie in 0..length-1.
     */
    public static Object[] createSpriteStore( int length ) {
    	Vector[] layers = new Vector[ length ];
    	int[][] scales = new int[ length ][ 2 ];
    	boolean[] enabled = new boolean[ length ];
    	
    	for ( int i = 0; i < layers.length; ++i ) {
    		layers[ i ] = new Vector();
    		scales[ i ][ 1 ] = scales[ i ][ 0 ] = 100;
    		enabled[ i ] = true;
    	}
    	
    	return new Object[] { layers, scales, enabled };
    }
    
    public static void setScrollX( int x ) {
		scrollX = x;
	}
    
    public static void setScrollY( int y ) {
		scrollY = y;
	}    
    
    public static Vector[] getSpriteLists( Object[] data ) {
    	return (Vector[]) data[ 0 ];
    }
    
    public static int[][] getScales( Object[] data ) {
    	return (int[][]) data[ 1 ];
    }
    
    public static boolean[] getEnabledFlags( Object[] data ) {    
    	return (boolean[]) data[ 2 ];
    }
    
    public static void addSprite( Object[] data, int layer, Painter sprite ) {
    	getSpriteLists( data )[ layer ].addElement( sprite );
    }
    
    public static void removeSprite( Object[] data, int layer, Painter sprite ) {
    	// removeElement drops only the first equal element and does nothing if the sprite is
    	// absent.
    	getSpriteLists( data )[ layer ].removeElement( sprite );
    }
    
    public static void setEnabled( Object[] data, int layer, boolean enabled ) {
    	getEnabledFlags( data )[ layer ] = enabled;
    }
    
    public static void setScale( Object[] data, int layer, int scaleX, int scaleY ) {
    	getScales( data )[ layer ][ 0 ] = scaleX;
    	getScales( data )[ layer ][ 1 ] = scaleY;
    }

    public static void clearSprites( Object[] data, int layer ) {
    	getSpriteLists( data )[ layer ].removeAllElements();
    }
    
    public static boolean saveRecord( String recordStoreName, byte[] serialized, int offset, int length ) {
		RecordStore rs = null;
		
		try {
			if ( ( rs = RecordStore.openRecordStore( recordStoreName, true ) ) == null )
				return false;

			// Reserve the first slot.
			if ( rs.getNumRecords() < 1 )
				rs.addRecord( null, 0, 0 );
			
			rs.setRecord( 1, serialized, offset, length );
		} catch ( RecordStoreException e ) {
			return false;
		} finally {
			// The store is closed on every path. Close errors are ignored, so the result reflects
			// only the write.
			try {
				if ( rs != null )
					rs.closeRecordStore();
			} catch ( RecordStoreException e ) { }
		}

		return true;
	}

	public static byte[] loadRecord( String recordStoreName ) {
		RecordStore rs = null;
		byte[] serialized;

		try {
			if ( ( rs = RecordStore.openRecordStore( recordStoreName, true ) ) == null )
				return null;

			// Has some bytes been saved?
			if ( rs.getNumRecords() < 1 )
				return null;

			// Read the first slot.
			serialized = rs.getRecord( 1 );
		} catch ( RecordStoreException e ) {
			return null;
		} finally {
			try {
				if ( rs != null )
					rs.closeRecordStore();
			} catch ( RecordStoreException e ) { }
		}

		return serialized;
	}	

    public static int packRgb( int r, int g, int b ) {
        // Components are not masked, so each should be 0..255: 255, 128, 0 gives 0xFF8000.
        return ( r << 16 ) | ( g << 8 ) | b;
    }
    
    public static void setClip( int x, int y, int width, int height ) {
    	GameScreen.setClipRect( x, y, width, height );
    }
    
    public static long[] createTween( int start, int control, int end, long startTime, long endTime ) {
    	// Layout: 0 start, 1 control, 2 end, 3 start time, 4 end time, 5 precomputed duration.
    	return new long[] { start, control, end, startTime, endTime, endTime - startTime };
    }
    
	// Quadratic Bezier interpolation between start, control and end over the tween's time span.
	public static int tweenValue( long[] tween, long time ) {
		// Progress is in thousandths, 0 at the start time and 1000 at the end time. For tween 0,
		// 50, 100 over 0..1000 at time 500, period and inverse are both 500. That gives (0 +
		// 2*500*500*50 + 100*500*500) / 1000000 = 50. Times outside the span extrapolate along the
		// same curve.
		long period = ( ( ( time - tween[ 3 ] ) * 1000 ) / tween[ 5 ] );
		long inverse = 1000 - period;
		
		return (int) ( ( tween[ 0 ] * inverse * inverse + 2 * inverse * period * tween[ 1 ] + tween[ 2 ] * period * period ) / 1000000 );
	}
	
	public static void translate( int x, int y ) {
		GameScreen.canvasGraphics.translate( x, y );
	}
	
	// Creates the predefined painters.
	static {
		new Painter( -1 );
		new Painter( -2 );		
		new Painter( -3 );
		new Painter( -4 );
		new Painter( -6 );
		new Painter( -8 );
		new Painter( -5 );
		new Painter( -7 );
		new Painter( -9 );
	}
	
	
	/**
	 * Empty default; subclasses override this and the hooks below.
	 */
	public void paintSprite( Painter sprite, int x, int y ) {
	}
	
	public void onUpdate( int frameTime ) {
	}
	
	public void onPaint( int frameTime ) {
	}	

	public void onKeyPressed( int key ) {
	}

	public void onKeyReleased( int key ) {
	}	
	
	public void onHide() {	
	}
	
	public void onShow() {
	}
	
	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean handleBack() {
		return false;
	}	
	
	/**
	 * Returns true for every sprite unless a subclass overrides it.
	 */
	public boolean acceptSprite( Painter sprite ) {
		return true;
	}	
}
