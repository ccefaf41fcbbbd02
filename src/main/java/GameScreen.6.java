import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public Image[][][] imageSets;
	public int screenMode;
	public boolean paused;
	public boolean loaded;
	public boolean running;
	public boolean repaintNeeded;
	public int selectedOption;
	public int timer;
	public int frameCounter;
	public String[] labels;
	public int[] clientelanching;
	public String[] messages;
	public byte currentMenu;
	public String[] dialogLines;
	public int count;
	public boolean hasSavedGame;
	public boolean battleActive;
	public int[] enemyHealth;
	public static int keyState;
	private int menuTop;
	private int menuHeight;
	public static byte[] dataBuffer;
	public static int globalState;
	public int score;
	public boolean menuVisible;
	public static final Image[] icons;
	public static final int[] gameState;
	public String[][] lines;
	public String[] menuLabels;
	public static final char[] charBuffer2;
	public char difficultyChar;
	public int comboCount;
	public int hover;
	public byte[] palette;
	public byte[] spriteData;
	public short[] enemyTypes;
	public int currentTile;
	public int cameraX;
	public byte[] levelIndex;
	public byte[] layerVisible;
	public int[] commandData;
	public int commandCount;
	public GameMidlet appHost;
	private int resourceId;

	private void initGame2() {
		
		// Each step has its own try, so one failure does not skip the later steps. menuVisible
		// makes the resources load only once.
		try {
			
			if( !menuVisible ) {
				palette = GameMidlet.readResource(94);
				spriteData = GameMidlet.readResource(95);
				enemyTypes = GameMidlet.readShortArray(93);
				layerVisible = GameMidlet.readResource(108);
				
				menuVisible = true;
			}
		}
		catch( Exception e ) {}
		
		try {

			// Carga informacion del nivel
			if( gameState[18] != -1 ) {
				// Every four consecutive values of gameState[18] share one letter, and the letters
				// repeat every 12. For example, 9 gives 'H' and loads stage 2.
				difficultyChar = "EMH".charAt( ( gameState[18] / 4 ) % 3 );
				loadStage( ( gameState[18] % 4 ) + 1 );
			}
			else {
				difficultyChar = 'E';
				loadStage( 0 );
			}


		}
		catch( Exception e ) {}
		
		try {
			
			resetStage();
		}
		catch( Exception e ) {}
		
		try {
			gameState[ 33 ] = 0;
		}
		catch( Exception e ) {}
	}


	
	/**
	 * Resetear variables del nivel.
	 */
	private void resetStage() {

		cameraX = 0;
		hover = -1;
		
		for( int stage = 0; stage <= 10; stage++ ) {
			gameState[ stage ] = 0;
		}

		gameState[ 29 ] = -1;
		gameState[ 19 ] = 1;
		// Values 0 to 11 start at 0, and 12 or more start at 72000.
		gameState[ 20 ] = gameState[ 18 ] < 12 ? 0 : 72000;
		gameState[ 21 ] = gameState[ 20 ];
		gameState[26] = 0;
		
		resetScroll();
	}

	/**
	 * Limites del escenario actual.
	 */
	private void updateStageLimits() {
		gameState[30] = readShort( currentTile + 1 ) * 50;
		// & 0xFF reads the byte as unsigned. For example, a short of 3 and a byte of 0xC8 give 150
		// and 150 + 200 * 50 = 10150.
		gameState[31] = gameState[30] + ( levelIndex[currentTile + 3] & 0xFF ) * 50;
	}
	
	private boolean startSession() {

		paused = true;
		
		// This always returns true.
		resetCounters();
		return true;
	}
	
	/**
	 * Guardar informacion persistente.
	 */
	private void saveData() {
		
		try {
			// An interrupted sleep is ignored, and the save still happens.
			Thread.sleep( 500 );
		}
		catch( Exception e ) {}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( baos );
		
		try {
			// Version
			dos.writeByte( 2 );
			
			dos.writeByte( hasSavedGame ? 1 : 0 );
			dos.writeByte( battleActive ? 1 : 0 );
			
			// Tres valores por cada uno de los 24 niveles
			for( int i = 0; i < 24 * 3; i++ ) {
				// writeByte keeps only the low 8 bits, so the four shifts store each int
				// big-endian. The & 0xFF masks in loadData2 undo readByte's sign extension.
				dos.writeByte( enemyHealth[ i ] >> 24 );
				dos.writeByte( enemyHealth[ i ]>> 16 );
				dos.writeByte( enemyHealth[ i ] >> 8 );
				dos.writeByte( enemyHealth[ i ] >> 0 );
			}
		}
		catch( Exception e ) {}
		
		appHost.writeRecord( 0, baos.toByteArray(), true );
	}
	
	private void loadData2() {
		
		byte[] data = appHost.readRecord( 0 );
		
		
		boolean defaults = true;
		
		if( data != null ) {
			
			try {
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
				
				// Another version, a missing record or a short read leaves defaults true. The
				// values read so far are then overwritten by resetData.
				int version = dis.readByte();
				
				if( version == 2 ) {
					
					hasSavedGame = dis.readByte() == 1;
					battleActive = dis.readByte() == 1;

					// Tres valores por cada uno de los 24 niveles
					for( int i = 0; i < 24 * 3; i++ ) {
						enemyHealth[ i ] = ( dis.readByte() & 0xFF ) << 24 | ( dis.readByte() & 0xFF ) << 16 | ( dis.readByte() & 0xFF ) << 8 | ( dis.readByte() & 0xFF );
					}
					
					defaults = false;
				}
			}
			catch( Exception e ) {}
		}
		
		if( defaults ) {
			resetData();
		}
	}
	
	/**
	 * Reiniciar informacion persistente.
	 */
	private void resetData() {

		hasSavedGame = false;
		battleActive = false;

		// Each stage owns three consecutive ints, at i * 3 through i * 3 + 2.
		for( int i = 0; i < 24; i++ ) {
			enemyHealth[ i * 3 + 0 ] = 599999;
			enemyHealth[ i * 3 + 1 ] = 0;
			enemyHealth[ i * 3 + 2 ] = 5;
		}

		appHost.setSlot( 2, 1 );
	}

	private void paintMenu(Graphics g) {
		
		int y = 0;
		
		// commandData[0] holds the title id, or -4000 for the file title. The low byte of [1] is
		// the screen type and [2] the item count. Items follow from index 4 in groups of four: id,
		// unused, style, flags.
		int activeCommandType = commandData[1] & 0xFF;
		
		int iconHeight = icons[19].getHeight();
		
		// Fondo
		g.setColor( ( 68 << 16 ) | ( 119 << 8 ) | ( 238 << 0 ) );
		// All layout in this method assumes a 240x320 screen.
		g.fillRect( 0, 0, 240, 320 );
		
		if( activeCommandType == 7 ) {
		
			int imh = ( icons[32].getHeight() >> 2 ) + icons[33].getHeight() - 8;
			int ro = 320 - imh - iconHeight;
			
			// This is the id field of the first item.
			int stringIdType7 = commandData[3 + 1];
			
			try {
				g.setColor( ( 0 << 16 ) | ( 0 << 8 ) | ( 1 << 0 ) );
				
				g.drawString("txt_top: " +imh, 0, 5, 20);
				g.drawString("ro_txt: " +ro, 0, 10, 20);
				g.drawString("string_id: " +stringIdType7, 0, 15, 20);
			} catch (Exception e) {
			}
			
			

			int tick = loaded ? ( stringIdType7 >= 0 ? stringIdType7 : -1 ) : -1;
			
			String string = tick >= 0 ? getString( tick ) : null;

			int bb = drawMenuBlock( g, string, 1, 0, 9, false ) + gameState[11];

	        if(bb>ro && (gameState[4] >= 0))
	        {
	            // Same fixed-point clamp for the text page. bb is its measured bottom and ro the
	            // space above the footer, and a negative offset resets to 0.
	            if(gameState[4]>(bb-ro)<<8) gameState[4]=(bb-ro)<<8;
	        } else gameState[4]=0;
	        
	        drawMenuBlock(g, string, 1, imh+gameState[11] - ( gameState[4] >> 8 ), 9, true);
			
			
			
	        g.setColor( 0xFFFFFF );
	        // The white band is painted after the text so scrolled text is hidden beneath the
	        // header.
	        g.fillRect(0, 0, 240, imh);
	        
	        // panel izquierdo
	        g.drawImage(icons[32], 0, icons[33].getHeight() - (( icons[32].getHeight() * 3 ) >> 2) + 0, 20);
	        g.drawImage(icons[33], 240, 0, 24);
		}
		
		if( commandData[0] == 300 ) {
			
        	int _ain18 = icons[18].getHeight();
        	
            g.setColor( ( 204 << 16 ) | ( 34 << 8 ) | ( 51 << 0 ) );
            g.fillRect(0,0,240,_ain18*5>>2);
            g.fillRect(0,_ain18*21>>4,240,_ain18>>4);

            g.drawImage(icons[18], (240-icons[18].getWidth())>>1, _ain18>>3, 20);
            
            y += _ain18*11>>3;
		}
		
        if(activeCommandType == 6 )
        {
            int currentIcon = gameState[18] % 4;
            
            int sx = icons[24].getHeight() >> 1;
            int sy = icons[24].getWidth() >> 1;
            
            final int width = 240;
            
            int tiosfixing = ( icons[ 24 ].getHeight() << 2 ) / 10;
            
            g.setColor( 0xFFFFFF );
            g.fillRect(0,0,240, tiosfixing);

            g.drawImage(icons[27], 0, tiosfixing, 20);

            // Recorte de un cuadro de la hoja de iconos
            g.setClip(width-sy,0,sy,sx);
            // icons[24] is a 2x2 sheet. Bit 0 of currentIcon picks the column and bit 1 the row,
            // and the clip shows one half-width, half-height cell at the top right.
            g.drawImage(icons[24], width-sy*(1+(currentIcon&1)), -sx*(currentIcon>>1), 20);
            // Restore the full clip before any later drawing.
            g.setClip(0,0,240,320);

            y += sx + 6;
        }
        
        int titleHeight = icons[22].getHeight();

        int nextSectionTop = titleHeight + 7;
        
        if(activeCommandType == 6 ) {
			        
            final int titleWidth = 160;

            final int titleTop = 0;
            
            final int spacingPx = 7;

            String title = loaded ? getString(gameState[18]<12 ? 313 : 318) : null;

            
            
            final int titleLeft = (240 - titleWidth) / 2;

            g.drawImage(icons[22], titleLeft - icons[20].getWidth() + spacingPx, y+titleTop, 20);
            drawMenuBlock(g, title, 0, y+titleTop+((titleHeight - gameState[11])>>1)+2, 3, true);

            y += nextSectionTop;
			y += titleTop;

            int availHeight = 320 - y -iconHeight + titleTop;

            for(int i=0;i<4;i++)
            {
            	// This gives x = 48, 96, 144 and 192, splitting 240 into fifths.
            	int posX = (i+1)*240/5;
                int posY = y+( availHeight * 3 )/6+titleTop;
                
                Image ic = icons[25+(i&1)];
                g.drawImage(ic, posX- (ic.getWidth() * (3-(i&1)) >> 2 ), posY - ( ic.getHeight() >> 1 ) - ( ( 240 * (1-(i&1)) ) >> 5 ), 20);
            }
            
            
            int ty = y;
            int last = -1;
            
            // This walks the block of 12 that contains gameState[18], for example 12 through 23
            // for 14.
            for(int i=(gameState[18]/12)*12;i<(gameState[18]/12+1)*12;i++)
            {
            	
            	int column = i % 4;
            	int row2 = (i / 4) % 3;
            	
                if(row2 == 0)
                {
                    last = row2;
                } else if(last != row2)
                {
                    last = row2;
                    ty += 0;
                }
                int posX = (column+1)*240/5;
                
                int posY = ty +((((row2<<1)+1)* availHeight ) / 7);

                // Only rows 1 and 2 reach here, so i - 4 is the entry directly above in the same
                // block, never negative.
                if(row2 != 0 && enemyHealth[ ( i - 4 ) * 3 + 2 ] >= 3) {
                    g.drawImage(icons[29], posX- (icons[29].getWidth() >> 1), posY - ( (icons[29].getHeight()) >> 1 ), 20);
                
                }
                else {
                    boolean ffff = true;
                
	                if( enemyHealth[ i * 3 + 2 ] < 3 ) {
	                 
	                	ffff = false;
	                	// Here the third value is 0, 1 or 2, which selects icons[36], [35] or
	                	// [34].
	                	Image ic = icons[ 36 - enemyHealth[ i * 3 + 2 ] ];
	                	
	                	g.drawImage(ic, posX  - ( ic.getWidth() >> 1 ), posY - ( (ic.getHeight()) >> 1 ), 20);
	                }
	                
	                if( ffff ) {
		                Image ic = i == gameState[18] ? icons[30] : icons[31];
		                
		                g.drawImage(ic, posX - ( ic.getWidth() >> 1 ), posY - ( (ic.getHeight()) >> 1 ), 20);
	                }
                }

                if(i==gameState[18]) g.drawImage(icons[28], posX-(icons[28].getWidth()>>1), posY-(icons[28].getHeight()>>1), 20);
            
            }
            
            
        } else if(activeCommandType != 7) {
        
        int startMenu;
        
        menuHeight=0;
        startMenu = y;
        
        int heightFreeSpace = icons[23].getHeight();
        
        int selectedWhere = 0; 
        
        int menuVisibleHeight = 0;

        // Primera pasada: medir el menu; segunda pasada: dibujarlo
        for(int pass=0;pass<2;pass++)
        {
            if(pass==1)
            {
                // After pass 0 has wrapped every string, loaded is cleared. Pass 1 and later
                // frames redraw from the cached lines, and loaded must be set again for the text
                // to be refetched.
                loaded = false;

                menuVisibleHeight = 320 - startMenu - iconHeight - nextSectionTop - heightFreeSpace;

				if( menuHeight <= menuVisibleHeight )
                    menuTop = startMenu + ((menuVisibleHeight - menuHeight) >> 1);
                else menuTop = startMenu;
            }
            else
            	menuTop = startMenu;
            
            int auto_scroll_limit;

            if(menuHeight > menuVisibleHeight) auto_scroll_limit = menuVisibleHeight;
            else auto_scroll_limit = menuHeight;
            
            // Set auto scrolling if necessary
            if(pass==1)
            {
                if(commandCount>=0 && menuHeight > menuVisibleHeight)
                {
                    // gameState[4] is a scroll offset in 1/256 pixel units. This centres the
                    // selected item's bottom edge in the visible area, using selectedWhere from
                    // pass 0.
                    gameState[4]=selectedWhere - (menuVisibleHeight>>1)<<8;
                } 
                
                if(menuHeight>menuVisibleHeight && gameState[4] >= 0)
                {
                    // Clamp the offset to 0 through (menuHeight - menuVisibleHeight) << 8. For
                    // example, heights 400 and 250 give at most 38400, which is 150 pixels.
                    if(gameState[4]>(menuHeight-menuVisibleHeight)<<8) gameState[4]=(menuHeight-menuVisibleHeight)<<8;
                } else gameState[4] = 0;
                
                y = menuTop + nextSectionTop  - ((gameState[4])>>8);
            } 
            
            for(int commandIterator=0;commandIterator<commandData[2];commandIterator++) {
            	String string = null;
            	
            	int id = commandData[4 + commandIterator * 4 + 0];
            	
            	int curidx = commandIterator + 1;
            	
                if(loaded) {
                	
                	if( id >= 0 ) {
                		string = getString(id);
                		
                	} else if( id == -3000 ) {
                		
                		string = getString( 345 + selectedOption );
                	} else if( id == -1000 ) {
                		
                		string = String.valueOf( curidx ) + " - " + getString(clientelanching[commandIterator]);
                		
                		// Entries whose string id is 365 get style 5 for the first three items and
                		// 6 after that. All others get style 4.
                		commandData[4+commandIterator * 4 + 2 ] = ( clientelanching[commandIterator] == 365 ) ? ( commandIterator < 3 ? 5 : 6 ) : 4;
                		
                	} else if( id == -2000 ) {

                    	cameraX = comboCount;
                		string = menuLabels[ computeRank() ];
                    } else if( id == -2001 ) {
                    		                		
                		formatTime( gameState[ 22 ] );
                		
                    	string = new String( charBuffer2 );
                	}
                	else if( id == -2002 ) {
                		
                		formatTime( enemyHealth[ gameState[ 18 ] * 3 + 0 ] );
                		
                    	string = new String( charBuffer2 );
                	}
                	else if( id == -2003 ) {
                		// The table is indexed by position within the block of 12 and is shown as
                		// the denominator.
                		byte[] B = new byte[] {10, 9, 8, 10, 9+4, 8+3, 9+4, 10+2, 9+4, 8+3, 9+4, 10+2 };
                		
                		string = "" + gameState[ 33 ] + "/" + B[gameState[ 18 ] % 12 ];
                	}
                	else if( id == -2004 ) {
                		
                    	string = menuLabels[ 2 ];
                	}
                	else if( id == -2005 ) {
                				
                    	string = menuLabels[ enemyHealth[ gameState[ 18 ] * 3 + 2 ] ];
                	}
                	else if( id == -2006 ) {
                		
                		string = String.valueOf( enemyHealth[ gameState[ 18 ] * 3 + 1 ] );
                		
                    } else if( id == -2007 ) {
                    						                    	
                    	string = String.valueOf( gameState[23] );
                    } else if( id == -2008 ) {
                    	
                		string = getString( gameState[16] == 3 ? 340 : 336 );
                    } else if( id == -4000 ) {
                    	
                    	// The file is read only while currentMenu is 0. It is left at 1, 2 or 3
                    	// depending on how far parsing got, so later frames reuse dialogLines.
                    	if( currentMenu == 0 ) {
                    		currentMenu = 1;
                    		
                    		dialogLines = new String[3];
                            
	                        try {
	                        	InputStream dis = openResource( getClass(), "/url.dat" );
	                        	
	                        	if( dis != null ) {
	                        	
	                            int first = dis.read();
	                            
	                            boolean hasURL;
	                            
	                            // The header byte packs two fields. Bit 7 says each entry carries
	                            // its own URL, and bits 4 to 6 give the entry count (0 to 7). For
	                            // example 0xA0 means URLs are present and there are 2 entries.
	                            hasURL = ( ( first & 128 ) >> 7 ) == 1;
	                            
	                            int elementsCount = ( first & 112 ) >> 4;
	                            
	                            if(elementsCount>0)
	                            {
	                                // Each entry holds a 2-byte language code, then a title and a
	                                // paragraph, each prefixed by a one-byte length. When bit 7 is
	                                // set, a length-prefixed URL follows too. The first entry is
	                                // always taken, and a later one overwrites it only when its
	                                // code equals labels[count].
	                                for ( int lo=0; lo < elementsCount; lo++)
	                                {
	                                    
	                                    byte[] totemp = new byte[2];
	                                    dis.read(totemp);
	                                    String MyLang = new String(totemp);
	                                    
	                                    System.out.println("MyLang " + MyLang);
	                                    
	                                    // el primer idioma o el idioma seleccionado
	                                    boolean has_lang = (lo==0) || (labels!=null && MyLang.equals(labels[count]));
	                                    
	                                    
		                                int chars = dis.read();
	
		                                byte[] title = new byte[chars];
	
		                                dis.read(title);
	                                    
	                                    if(has_lang)
	                                    {
	                                        dialogLines[0] = new String(title);
	                                        System.out.println("MyMenu " + dialogLines[0]);
	                                    }
	                            
	                                int chars2 = dis.read();
	
		                                byte[] paragraph = new byte[chars2];
	
	                                    dis.read(paragraph);
	                                    
	                                    if(has_lang)
	                                    {
	                                        dialogLines[1] = new String(paragraph);
	                                        
	                                        System.out.println("MyText " + dialogLines[1]);
	                                        currentMenu = 2;
	                                    }
	                                
	                                if( hasURL ) {
		                                
		                                int chars3 = dis.read();
		                                
		                                byte[] url = new byte[chars3];
		                                dis.read(url);
		                                    
		                               if(has_lang)
		                                {
		                                    dialogLines[2] = new String(url);
		                                        
		                                        System.out.println("MyLangURL " + dialogLines[2]);
		                                        
		                                        currentMenu = 3;
		                                }
	                                }
	                                }
	                              // Without bit 7, one shared length-prefixed URL follows after
	                              // all the entries.
	                              if(!hasURL)
	                               {
	                              	// URL guardada directamente sin deteccion de lenguajes
	                                  byte[] totemp = new byte[dis.read()];
	                                  dis.read(totemp);
	                                  dialogLines[2] = new String(totemp);
	                                  
	                                  System.out.println("MyURL " + dialogLines[2]);
	                                  
	                                  currentMenu = 3;
	                              }
	                          }
	                        	}
	                      }
	                      catch(Exception e)
	                      {
	                      }
           			}
                    
                		string = dialogLines[0];
                	}
                	else if( id == -4001)
                	{
                		if(currentMenu == 3)
                			string = getString( 339 );
                		else
                			string = dialogLines[1];
                	}
                	// Bit 26 of the flags word appends string 326 or 325, chosen by the getFlag
                	// value at bits 8 to 15. For example, 0x04000300 tests flag 3.
                	if( ( commandData[ 4 + commandIterator * 4 + 3 ] & 67108864 ) > 0 ) {
                		string = string + ": " + getString( appHost.getFlag( ( commandData[ 4 + commandIterator * 4 + 3 ] & 65280 ) >> 8) == 0 ? 326 : 325 );
                	}
                	
               }

                
                if(isEnabled(id)) 
                {
                    // The selected item is always drawn with style 2, and selectedWhere records
                    // its bottom edge.
                    y = drawMenuBlock(g, string, curidx, y, (commandCount==commandIterator) ? 2 : commandData[ 4 + commandIterator * 4 + 2 ], pass == 1);
                    
                    if(commandCount==commandIterator)
                        selectedWhere = y - startMenu;
                }
            }
	            	
            if(pass==0) {
            	
            			menuHeight =  y-startMenu;
            }
	
	        String business;
	        
	        
	        if(loaded) {
	        	
	        	
	            int str = commandData[0];
	            
	            if(str == -4000) {
	            	business = dialogLines[0];
	            } else business = getString(str);
	        } else business = null;
	    
	        
	        
	        if(pass==1) {
	            
	            
	            g.setColor( ( 68 << 16 ) | ( 119 << 8 ) | ( 238 << 0 ) );
		        
		        // The title band is repainted so items scrolled upward slide under it.
		        g.fillRect(0,menuTop,240,titleHeight+7);
		        final int aimG = menuTop;
		        
		        g.drawImage(icons[22], 40-icons[20].getWidth() + 7, aimG, 20);
	        }
	        
	        drawMenuBlock(g, business, 0, menuTop + ((titleHeight - gameState[11])>>1)+2, 3, pass==1);
	        
	        if(pass==1)
	        {
	            g.setClip(0,0,240,menuTop+nextSectionTop+auto_scroll_limit);
	            
	            // The side tiles overlap by a quarter of their height and are clipped to the menu
	            // area.
	            for(int m=-3;m<auto_scroll_limit;m += ( icons[20].getHeight() * 3 ) >> 2 ) {
	                g.drawImage(icons[20],40,menuTop+nextSectionTop+m,24);
	                g.drawImage(icons[21],200,menuTop+nextSectionTop+m,20);
	            }
	            
	            g.setClip(0,0,240,320);
	            
	            g.drawImage(icons[23], (240-icons[23].getWidth())>>1, menuTop+nextSectionTop+auto_scroll_limit, 20);
	            
	            // Flechas de desplazamiento
	            if((gameState[17]&0x8)==0x8 && menuHeight > menuVisibleHeight)
	            {
	                final int m=gameState[12]>>1;
	                
	                final int x = (80-icons[20].getWidth())>>1;
	                
	                g.setColor(0x440011);
	                
	                if(gameState[4]!=0) {
		                for(int i=0;i<m;i++)
		                	g.drawLine(x-i,menuTop+nextSectionTop+i, x+i, menuTop+nextSectionTop+i);
	                }	
	                
	                if(gameState[4]!=(menuHeight - menuVisibleHeight) << 8) {
		                for(int i=0;i<m;i++)
		                	g.drawLine(x-i,menuTop+nextSectionTop+auto_scroll_limit-i-1, x+i, menuTop+nextSectionTop+auto_scroll_limit-i-1);
	                }
	            }
	        }
        }
        
        }
		
		// Pie de pantalla
        g.drawImage(icons[19], 0, 320 - iconHeight, 20);
	}
	 
	/**
     * Dibuja un bloque de texto del menu y devuelve la siguiente posicion vertical.
     */
	private int drawMenuBlock( Graphics g, String text, int idx, int y, int drawText, boolean paint ) {
		
		 	int posY = y;
		 	
				
			if( text != null ) {
				
				// The text is wrapped to 152 px into lines[idx]. A null text reuses lines[idx]
				// from an earlier call with the same idx.
				wrapText( text, idx, 152 );
			}
			
			// These styles take 1 px of padding above and below.
			boolean oneaim = drawText == 1 || drawText == 2 || drawText == 4 || drawText == 7 || drawText == 8 || drawText == 5 || drawText == 6;
			
			
			if( oneaim ) {
				posY++;
			}
			
			if( paint ) {
	            
				int forecolor = -1;
				
				// Styles 3 and 8 get no background fill.
				if( drawText == 1 ) {
                    forecolor = 85 << 16 | 68 << 8 | 68 << 0;
                } else if( drawText == 2 ) {
             	   
                    forecolor = 221 << 16 | 17 << 8 | 51 << 0;
                } else if( drawText == 0 || drawText == 4 || drawText == 7 ) {
                	
                    forecolor = 0x445599;
                } else if( drawText == 5 ) {
                    forecolor = 34 << 16 | 170 << 8 | 68 << 0;
                } else if( drawText == 6 ) {
                    forecolor = 170 << 16 | 34 << 8 | 68 << 0;
                }
				
				if( forecolor != -1 ) {
					
					g.setColor( forecolor );
					
		            // fondo del bloque
					g.fillRect( ((super.getWidth()-160)>>1), posY, 160, lines[idx].length * (gameState[11] + 1) - 1 );
	            
				}
				
				
	            for(int how_many=0;how_many<lines[idx].length;how_many++)
	            {
	                int alignmark_x = (super.getWidth()-160)>>1;

	                if( paint ) {
	                
		                if(drawText == 8) { //align right    
		                    // Style 8 right-aligns each line within the 152 px wrap width.
		                    alignmark_x += 152 - measureText( lines[idx][how_many] );
		                }

		                
		               drawText( g, lines[idx][how_many], alignmark_x +4, posY-1, 20 );
	                }
	                posY += gameState[11] + 1;
	            }
	            
			} else
				posY += lines[idx].length * ( gameState[11] + 1 );
	            
			// The return value is y + n * (gameState[11] + 1) - 1, plus 2 for padded styles. For
			// example, 2 lines of height 10 in style 1 give y + 23.
			posY--;
			
			if(oneaim) {
	            posY++;
			}
			
			// Style 7 takes no vertical space.
			if( drawText == 7 ) posY = y;
			
			return posY;
	}
}
