/*
 * Keeps a model of the 120x160 image the watch is showing and compares each new camera frame with
 * it, one 8x8 tile at a time. It packs the changed tiles into 116-byte packets. setCameraBitmap
 * fills cameraFrame and its dithered copy. processFrame then gets changed tiles and motion vectors
 * from native code, calls generateMsgs to build packets and calls updateBitmap to bring the model
 * in line with what was packed. copyValues publishes the packets and counts. Tiles are numbered
 * row by row over a 15x20 grid, so indexes run from 0 to 299 and need nine bits.
 */
package com.garralix;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;

public class PebbleImage
{
	final static public int WIDTH = 120;
	final static public int HEIGHT = 160;

	/**
	 * Tile t starts at pixel (t % 15) * 8 + (t / 15) * 960. For example, tile 16 starts at 968,
	 * which is row 8, column 8.
	 */
	private final static int WIDTH8 = WIDTH/8;
	private final static int HEIGHT8 = HEIGHT/8;

	private final static int PCKT_INFO_SIZE = 2 ;
	/**
	 * A full tile costs 73 bits: 8 low index bits, 1 high index bit and 64 pixel bits. Twelve
	 * tiles take 876 bits, which fits the 912-bit payload.
	 */
	private final static int PCKT_FULL_SIZE = 73 ;
	private final static int PCKT_FULL_MAX = 12 ;

	/**
	 * A vector costs 17 bits: 8 plus 1 index bits and 8 offset bits. The EXTRA values add 2 or 4
	 * high offset bits at distance 16 or 32. The maxima keep 53*17, 48*19 and 43*21 within 912
	 * bits.
	 */
	private final static int PCKT_DESP8_SIZE = 17 ;
	private final static int PCKT_DESP8_MAX = 53 ;
	private final static int PCKT_DESP8_EXTRA = 0 ;

	private final static int PCKT_DESP16_SIZE = 19 ;
	private final static int PCKT_DESP16_MAX = 48 ;
	private final static int PCKT_DESP16_EXTRA = 2 ;

	private final static int PCKT_DESP32_SIZE = 21 ;
	private final static int PCKT_DESP32_MAX = 43 ;
	private final static int PCKT_DESP32_EXTRA = 4 ;

	/**
	 * Two header bytes plus 114 payload bytes, which is 912 bits.
	 */
	private final static int PCKT_TOTAL_SIZE = 116;

	/**
	 * Indexed by the QUALITY_ constants and multiplied by 64, the pixels in a tile. QUALITY_NORMAL
	 * allows 20 * 64 = 1280.
	 */
	public static int MAX_ERROR[] = { 28 , 24 , 20 , 16, 12 };
	public static int MAX_ERROR_MOV[] = { 14 , 12 , 10 , 8 , 6 };

	public static int MAX_DISTANCE = 16 ;
	/**
	 * These are computed once from MAX_DISTANCE at class load, so reassigning MAX_DISTANCE later
	 * leaves them at 32 and -15.
	 */
	public static int MAX_DISTANCE_2 = MAX_DISTANCE * 2 ;
	public static int INIT_OFFSET = -MAX_DISTANCE + 1 ;

	public final static int QUALITY_VERY_LOW = 0;
	public final static int QUALITY_LOW = 1;
	public final static int QUALITY_NORMAL = 2;
	public final static int QUALITY_HIGH = 3;
	public final static int QUALITY_VERY_HIGH = 4;

	public final static int DITHER_NONE = 0;
	public final static int DITHER_BASIC = 1;
	public final static int DITHER_GOOD = 2;
	public final static int DITHER_BEST = 3;

	public final static int FLASH_FULL = 0;
	public final static int FLASH_AUTO = 1;
	public final static int FLASH_ON = 2;
	public final static int FLASH_TORCH= 3;

	/**
	 * generateMsgs sets these from MAX_DISTANCE before each packing.
	 */
	private static int PCKT_DESP_MAX;
	private static int PCKT_DESP_SIZE;
	private static int PCKT_DESP_EXTRA;

	/**
	 * Every call and every instance shares this buffer, so a getArray result must be copied before
	 * the next call.
	 */
	private static byte[] array = new byte[8];
	private int errorCount;
	private int motionCount;

	/**
	 * Packets needed when motion vectors are used. msgCountNoMotion counts the packets needed if
	 * every changed tile is sent whole. Only copyValues sets the Final fields.
	 */
	public int msgCountMotionFinal;
	private int msgCountMotion;

	public int msgCountNoMotionFinal;
	private int msgCountNoMotion;
	
	private byte[][] txArray;

	private int errorArray[] ;
	private int errorArrayCopy[] ;
	private int movArray[] ;

	public byte[][] txArrayFinal;
	public int tempError[];
	public int tempErrorLenght;

	public boolean isDataReady;
	
	private int[] cameraFrame ;
	private int[] cameraDitherFrame ;
	private int[] phoneFrame ;
	private int[] phonePreviousFrame;

	public PebbleImage()
	{
		// Room for 25 packets, since 300 tiles at 12 per full packet need 25.
		txArray = new byte[25][PCKT_TOTAL_SIZE];
		//movement delete errors
		errorArray = new int[ 300 ];
		errorArrayCopy = new int[ 300 ];
		// Holds tile index and encoded offset pairs, with room for one pair per tile.
		movArray = new int[ 600 ];
		
		txArrayFinal = new byte[25][PCKT_TOTAL_SIZE];
		//Final error array
		tempError = new int[ 300 ];

		isDataReady = false;

		// Each frame holds 120 * 160 = 19200 pixels. phoneFrame is the model, and
		// phonePreviousFrame is the copy that motion vectors read from.
		cameraFrame = new int[ 19200 ];
		cameraDitherFrame= new int[ 19200 ];
		phoneFrame= new int[ 19200 ];
		phonePreviousFrame= new int[ 19200 ];
	}

	/**
	 * Afterwards the next processFrame compares against an all-zero frame.
	 */
	public void resetPebbleImages()
	{
		//Reset Bitmaps
		Arrays.fill(phoneFrame, 0, phoneFrame.length, 0);
		Arrays.fill( phonePreviousFrame, 0, phonePreviousFrame.length, 0);
	}

	public void setCameraBitmap( Bitmap aux, int ditherMode )
	{
		// Convert the bitmap into a int[]
		if( aux == null || aux.getWidth() != WIDTH || aux.getHeight() != HEIGHT )
		{
			Log.i(PebbleUtils.TAG,"Incorrect frame size");
		}
		else
		{
			aux.getPixels(cameraFrame, 0, WIDTH, 0, 0, WIDTH ,HEIGHT );
			
			switch( ditherMode )
			{
			case DITHER_NONE:
				Image.NDKDNone(cameraFrame , cameraDitherFrame, WIDTH , HEIGHT );
				break;
			case DITHER_BASIC:
				Image.NDKDBasic(cameraFrame , cameraDitherFrame, WIDTH , HEIGHT );
				break;
			case DITHER_GOOD:
				Image.NDKDGood(cameraFrame , cameraDitherFrame, WIDTH , HEIGHT );
				break;
			// Any other mode value also uses the best dither.
			default:
				Image.NDKDBest(cameraFrame , cameraDitherFrame, WIDTH , HEIGHT );
			}
		}
	}

	public void processFrame( int qualityMode, boolean isLand, boolean isFirstIt  )
	{
		// qualityMode must be 0 to 4 to index both tables.
		int tempMaxError = MAX_ERROR[qualityMode] * 64;
		int tempMaxErrorMov = MAX_ERROR_MOV[qualityMode] * 64;

		errorCount = Image.NDKCBE(phoneFrame, cameraFrame ,errorArray, tempMaxError );

		// On the first frame every tile counts as changed and motion search is skipped.
		if( isFirstIt )
		{
			errorCount = 300;
			motionCount = 0;
		}
		else
		{
			motionCount = Image.NDKCBM(phoneFrame, cameraFrame, errorArray,movArray ,errorCount, MAX_DISTANCE , tempMaxErrorMov );
		}
		// This order is required because updateBitmap copies exactly the tiles that generateMsgs
		// put in tempError.
		generateMsgs( isLand );
		updateBitmap();
	}

	private void updateBitmap()
	{
		// The snapshot comes first because the tile copies below overwrite phoneFrame, and motion
		// sources must come from the old model.
		System.arraycopy(phoneFrame, 0, phonePreviousFrame, 0, phoneFrame.length);

		for( int j = 0; j < tempErrorLenght; j++ )
		{
				int initVal = tempError[ j ] % WIDTH8 * 8 + tempError[ j ] / WIDTH8 * WIDTH * 8 ;

				for( int i = 0; i < 8; i++ )
					System.arraycopy(cameraFrame, i * WIDTH + initVal , phoneFrame, i * WIDTH + initVal , 8 );
		}

		int initValDest;
		int initValOri;
		
		for( int z = 0; z < motionCount; z++ )
		{
			int pos = movArray[ z * 2 ];
			int off = movArray[ z * 2 + 1 ];
			// A source block that reaches outside the frame makes arraycopy throw. That vector is
			// logged and its remaining rows stay unchanged.
			try{
			initValDest = pos % WIDTH8 * 8 + pos / WIDTH8 * WIDTH * 8 ;
			
			// Offsets decode to -15..16 on each axis. For example, off 495 gives x = 495 % 32 - 15
			// = 0 and y = 495 / 32 - 15 = 0, which is an unmoved block.
			int xOffset = off % MAX_DISTANCE_2 + INIT_OFFSET;
			int yOffset = off / MAX_DISTANCE_2 + INIT_OFFSET;
			
			initValOri = initValDest + xOffset + yOffset * WIDTH;

			for( int i = 0; i < 8; i++ )
				System.arraycopy(phonePreviousFrame, i * WIDTH + initValOri, phoneFrame, i * WIDTH + initValDest, 8 );
			}catch( Exception e )
			{
				Log.i(PebbleUtils.TAG,"Exception update Bitmap");
			}
		}
	}

	public void generateMsgs( boolean isLand )
	{
		//Reset Byte Array
		for( int i = 0; i < 25; i++ )
			Arrays.fill(txArray[ i ], (byte) 0 );

		//Few errors: send full tiles only
		if( errorCount <= PCKT_FULL_MAX )
			motionCount = 0;

		if( MAX_DISTANCE == 8 )
		{
			PCKT_DESP_SIZE = PCKT_DESP8_SIZE;
			PCKT_DESP_MAX = PCKT_DESP8_MAX;
			PCKT_DESP_EXTRA = PCKT_DESP8_EXTRA;
		}
		else if( MAX_DISTANCE == 16 )
		{
			PCKT_DESP_SIZE = PCKT_DESP16_SIZE;
			PCKT_DESP_MAX = PCKT_DESP16_MAX;
			PCKT_DESP_EXTRA = PCKT_DESP16_EXTRA;
		}
		else if( MAX_DISTANCE == 32 )
		{
			PCKT_DESP_SIZE = PCKT_DESP32_SIZE;
			PCKT_DESP_MAX = PCKT_DESP32_MAX;
			PCKT_DESP_EXTRA = PCKT_DESP32_EXTRA;
		}

		// Example at distance 16 with 50 vectors and 70 changed tiles: desPackets is 2 and the
		// last packet holds 2 vectors, 38 bits, padded to 48. (912-48)/73 gives 11 full tiles
		// there, and the other 9 need one full packet. So msgCountMotion is 3, msgCountNoMotion is
		// 6 and tempErrorLenght is 23.
		int msgCountFullError = 0;
		int desPackets = (int)Math.ceil( (float)motionCount / PCKT_DESP_MAX );
		// Gives the number of vectors in the last packet, from 1 to PCKT_DESP_MAX. For example, 96
		// vectors give 48, not 0.
		int desLastSize = (motionCount - 1) % PCKT_DESP_MAX + 1;

		desLastSize *= PCKT_DESP_SIZE;

		//Padding
		desLastSize +=  (desPackets % 8 == 0)? 0 : (8 -  (desPackets) % 8);
		//pading for error
		desLastSize +=  (desPackets * PCKT_DESP_EXTRA % 8 == 0)? 0 : ( 8 - (desPackets * PCKT_DESP_EXTRA % 8));

		// Tiles left after the vectors that still fit into the last motion packet (912 bits available)
		msgCountFullError = (desPackets == 0)? 0 : Math.min( (912 - desLastSize ) / PCKT_FULL_SIZE, errorCount - motionCount );
		
		// errorCount includes the motion tiles, so they are subtracted along with the tiles
		// already placed in the last motion packet.
		int generalErrors = errorCount - motionCount - msgCountFullError;
		int msgErrorGeneral = (int)Math.ceil((float)generalErrors / PCKT_FULL_MAX );

		// Even an unchanged frame yields one packet.
		if( msgErrorGeneral == 0 && desPackets == 0 )
			msgErrorGeneral = 1;

		msgCountMotion = ( desPackets + msgErrorGeneral );

		msgCountNoMotion = (int)Math.ceil((float)errorCount / PCKT_FULL_MAX );
		msgCountNoMotion = ( msgCountNoMotion == 0 )? 1 : msgCountNoMotion;

		if( desPackets != 0 )
		{
			// Removes the motion target tiles so they are not also sent whole.
			deleteBlockErrors();
		}

		//Rest Errors
		tempErrorLenght = msgCountFullError + ( PCKT_FULL_MAX * msgErrorGeneral );

		int z = 0;
		for( int i = 0; i < errorArray.length; i++ )
		{
			if( errorArray[ i ] > -1 && z < tempErrorLenght )
			{
				tempError[ z ] = errorArray[ i ];
				z++;
			}
		}

		/*
		 * Motion vector packets
		 */
		
		int tempDot = motionCount;
		int desPacketsCnt = 0; 

		// Each motion packet holds the header, the low index bytes of vectors and then tiles, and
		// a bit field of ninth index bits. After that come the low offset bytes, 8 pixel bytes per
		// tile and the high offset bits. 48 vectors at distance 16 take 2+48+6+48+12 = 116 bytes.
		for( int i = 0; i < desPackets; i++ )
		{
			int dot = (tempDot > PCKT_DESP_MAX)? PCKT_DESP_MAX : tempDot;
			// Only the last motion packet carries tiles: the first msgCountFullError entries of
			// tempError.
			int tiles = ( i == desPackets - 1 && msgCountFullError > 0 )? msgCountFullError : 0;

			int extraError = (int)Math.ceil( (tiles + dot) / 8.0 );

			txArray[ i ][ 0 ] = (byte)tiles;
			txArray[ i ][ 1 ] = (byte)dot;

			// 0x80 marks the frame's final packet.
			if( i == desPackets - 1 && msgErrorGeneral == 0 )
				txArray[ i ][ 0 ] |= 0x80;

			//Flag the motion search distance
			if( MAX_DISTANCE == 16  )
				txArray[ i ][ 0 ] |= 0x40;
			else if( MAX_DISTANCE == 32 )
				txArray[ i ][ 0 ] |= 0x20;
			
			if( isLand && i == 0 )
				txArray[ 0 ][ 0 ] |= 0x10;
			
			for( int j = 0; j < dot; j++ )
			{
				int pos = movArray[ desPacketsCnt * 2 ];
				int off = movArray[ desPacketsCnt * 2 + 1 ];
				desPacketsCnt++;

				txArray[ i ][ j + 2 ] = (byte)( pos & 0xFF);

				// Vector j's ninth index bit goes to bit j % 8 of the field, and tile k continues
				// at bit dot + k.
				txArray[ i ][ dot + 2 + tiles + j / 8 ] = (byte) (  ( ( (pos >> 8) & 0x01 )  <<(j % 8) )  | txArray[ i ][ dot + 2 + tiles + j / 8 ] );

				try{
					txArray[ i ][ dot + 2 + extraError + tiles + j ] = (byte)( off & 0xFF);

				  	//Second byte
					if( MAX_DISTANCE == 16  )
						txArray[ i ][ dot * 2 + 2 + extraError + tiles * 9 + j / 4 ] = (byte) ( ( ( off >> 8) & 0x03 ) << ( ( j % 4) * 2 ) | txArray[ i ][ dot * 2 + 2 + extraError + tiles * 9 + j / 4 ] );
					else if( MAX_DISTANCE == 32  )
						txArray[ i ][ dot * 2 + 2 + extraError + tiles * 9 + j / 2 ] = (byte) ( ( ( off >> 8) & 0x0F ) << ( ( j % 2) * 4 ) | txArray[ i ][ dot * 2 + 2 + extraError + tiles * 9 + j / 2 ] );
				}catch( Exception e )
				{
					Log.i(PebbleUtils.TAG,"EXCEPTION " + (dot * 2 + 2 + extraError + tiles * 9 + j / 4 ) );
				}
					
			}

			/*
			 * Add Individual tiles block
			 */
			
			for( int k = 0; k < tiles; k++ )
			{
				txArray[ i ][ dot + 2 + k ] = (byte)( tempError[ k ] & 0xFF);
				txArray[ i ][ dot + 2 + tiles + (dot + k) / 8 ] = (byte) (  ( ( (tempError[ k ] >> 8) & 0x01 )  <<((dot + k) % 8) )  | txArray[ i ][ dot + 2 + tiles + (dot + k) / 8 ] );
				
				int val = dot + 2 + tiles + dot + extraError + k * 8;
				// Each tile's pixels follow the offset low bytes, with 8 bytes per tile.
				System.arraycopy( getArray( cameraDitherFrame, tempError[ k ] ) ,0, txArray[i] , val, 8 );
			}

			tempDot -= dot;
		}

		/*
		 * For Full Image
		 */

		int errCnt = msgCountFullError;
		// Each full packet holds index low bytes at 2..13 and ninth bits at 14..15. Its 12 tiles
		// of pixels run from byte 16 to 111. Indexing starts after the tiles already sent in the
		// last motion packet.
		int extraD = (int)Math.ceil( PCKT_FULL_MAX / 8.0 );
		
		for( int i = 0; i < msgErrorGeneral; i++ )
		{
			txArray[ i + desPackets ][ 0 ] = PCKT_FULL_MAX;
			txArray[ i + desPackets ][ 1 ] = 0;

			if( i == msgErrorGeneral - 1 )
					txArray[ i + desPackets][ 0 ] |= 0x80;

			// Sets the landscape flag on row 0, which is the frame's first packet of either kind.
			if( isLand && i == 0 )
				txArray[ 0 ][ 0 ] |= 0x10;
			
			for( int j = 0; j < PCKT_FULL_MAX; j++ )
			{
				txArray[i + desPackets][j + PCKT_INFO_SIZE] = (byte)( tempError[ errCnt ] & 0xFF);
				txArray[i + desPackets][j/8 + PCKT_INFO_SIZE + PCKT_FULL_MAX] = (byte) (  ( ( (tempError[ errCnt ] >> 8) & 0x01 )  <<(j % 8) )  | txArray[i + desPackets][j/8 + PCKT_INFO_SIZE + PCKT_FULL_MAX] );
				int val = extraD + PCKT_INFO_SIZE + PCKT_FULL_MAX + j * 8;
				System.arraycopy( getArray( cameraDitherFrame, tempError[ errCnt ] ) ,0, txArray[i + desPackets] , val, 8 );
				errCnt++;
			}
		}
	}

	/**
	 * Packs the tile into 8 bytes, one per row. Bit i is set when the pixel in column i is above
	 * zero. The method returns the shared buffer.
	 */
	public static byte[] getArray( int[] inpixels, int index )
	{
		int initVal = index % WIDTH8 * 8 + index / WIDTH8 * WIDTH * 8 ;

		for( int j = 0; j < 8; j++ )
		{
			array[j] = 0;

			for( int i = 0; i < 8; i++ )
				array[j] |= ( (inpixels[ initVal + i + j * WIDTH] > 0 )? 1 : 0 ) << i;
		}

		return array;
	}

	/**
	 * Publishes the latest counts and a copy of the packet rows into the Final fields.
	 */
	public void copyValues()
	{
		// txArrayFinal keeps this frame's packets when the next generateMsgs clears txArray.
		msgCountMotionFinal = msgCountMotion;
		msgCountNoMotionFinal = msgCountNoMotion;

		for( int i = 0; i < txArray.length; i++ )
			System.arraycopy(txArray[ i ], 0, txArrayFinal[ i ], 0, txArray[ i ].length);
	}

	/**
	 * Sets every entry that is a vector's target tile to -1, which takes 300 scans of up to
	 * motionCount pairs.
	 */
	private void deleteBlockErrors()
	{		
		for( int i = 0; i < errorArray.length; i++ )
		{
			if( hasTile( errorArray[ i ]  ) )
				errorArray[ i ] = -1;
		}
	}
	
	/**
	 * Scans the first motionCount pairs for a matching tile index.
	 */
	boolean hasTile( int index )
	{
		boolean hasTile = false;
		
		for( int i = 0; i < motionCount; i++ )
		{
			if( movArray[ i * 2 ] == index )
			{
				hasTile = true;
				break;
			}
		}
		
		return hasTile;
	}
}
