public final class DialogueScenes extends GameEngine {

   /**
    * Runs one loading step chosen by stage number; unlisted numbers fall to the default branch and
    * only log. Several stages do nothing beyond a log call.
    */
   static void loadStage( int stage ) {
      switch( stage ) {
      case 0:
         logStage( "CLOSING PACKAGE" );
         FileUtil.closePack();
         break;
      case 6:
         logStage( "OPEN PACK (SPRITES)" );
         FileUtil.openPack( "/6" );
         break;
      case 7:
         logStage( "OPEN PACK (GUI)" );
         break;
      case 20:
         logStage( "RELEASING ALL SPRITES" );
         GameEngine.releaseSprites();
         break;
      case 21:
         logStage( "RELEASING TILESETS" );
         TileRenderer.releaseTilesets();
         break;
      case 22:
         logStage( "RELEASING ACTORS" );
         CarFactory.releaseAll();
         GameEngine.sceneCache = null;

         for( int i = 0; i < GameEngine.sceneSlots.length; ++i ) {
            GameEngine.sceneSlots[ i ] = null;
         }

         GameEngine.sceneSlotCount = 0;
         GameEngine.clearScene();
         GameEngine.groupCount = 0;

         for( int i = 0; i < GameEngine.actorSlots.length; ++i ) {
            GameEngine.actorSlots[ i ] = null;
         }

         GameEngine.actorCount = 0;
         if( GameEngine.flagArray != null ) {
            for( int i = 0; i < GameEngine.flagArray.length; ++i ) {
               GameEngine.flagArray[ i ] = 0;
            }
         }

         GameEngine.activeActor = 0;
         CarFactory.reset();
         GameEngine.menuCache = null;
         GameEngine.menuIndex = 0;
         break;
      case 24:
         logStage( "RELEASE MENUS" );
         GameEngine.releaseMenus();
         break;
      case 30:
         logStage( "LANGUAGE TEXT" );
         FileUtil.loadLanguage( "/EN", 0 );
         FileUtil.loadLanguage( "/EN", 2 );
         FileUtil.loadLanguage( "/EN", 1 );
         FileUtil.loadLanguage( "/EN", 7 );
         FileUtil.loadLanguage( "/EN", 3 );
         FileUtil.loadLanguage( "/EN", 4 );
         FileUtil.loadLanguage( "/EN", 5 );
         FileUtil.loadLanguage( "/EN", 6 );
         if( currentState == expectedState && playerIndex != 55 && playerIndex != 5 ) {
            if( stageIndex != 17 ) {
               FileUtil.loadLanguageSlot( 0 );
            }

            FileUtil.loadLanguageSlot( 2 );
            FileUtil.loadLanguageSlot( 1 );
            FileUtil.loadLanguageSlot( 5 );
            FileUtil.loadLanguageSlot( 6 );
         }
         break;
      case 31:
         logStage( "LANGUAGE FONTS" );
         int lang = languageId;
         FileUtil.openPack( "/2" );
         // The font is created and given its data twice; the second object replaces the first in
         // fontArray[0].
         GameEngine.fontArray[ 0 ] = GameEngine.createFont( 0, 0xFFFF, true, true );
         int[] fontData = ( int[] )FileUtil.readObject( 1 );
         GameEngine.fontArray[ 0 ].setData( fontData );
         GameEngine.fontArray[ 0 ] = GameEngine.createFont( 0, 0xFFFF, true, true );
         GameEngine.fontArray[ 0 ].setData( fontData );
         // Language 15 also matches this test, but the check below sets its spacing to 10.
         if( lang == 17 || lang == 15 || lang == 16 || lang == 11 ) {
            GameEngine.fontArray[ 0 ].spacing = 9;
         }

         if( lang == 15 ) {
            GameEngine.fontArray[ 0 ].spacing = 10;
         }

         FileUtil.closePack();
         break;
      case 33:
         break;
      case 34:
         break;
      case 35:
         logStage( "READING JAD PARAMS" );
         break;
      case 36:
         logStage( "PICKING NEXT STATE" );
         if( nextIsBonus ) {
            nextState = 12;
         } else {
            nextState = 20;
         }
         break;
      case 37:
         logStage( "MATH TABLES" );
         FileUtil.loadMath( "/1" );
         break;
      case 38:
         GameEngine.prepareGame();
         GameEngine.prepareLevel();
         loadLayout();
         restoreState();
         break;
      case 39:
         logStage( "LOADING SOUNDS" );
         FileUtil.loadSounds( "/0" );

         for( int i = 0; i < 34; ++i ) {
            GameEngine.loadSound( i );
         }
         break;
      case 40:
         logStage( "LOAD SPRITE TABLE" );
         GameEngine.loadSpriteTable();
         break;
      case 41:
         useResource( "/17" );
         GameEngine.loadPack( 5, true, -1 );
         int[][] table = GameEngine.pendingTable;
         if( table != null ) {
            initSlotTable( table );
         }

         GameEngine.loadPack( 15, true, -1 );
         table = GameEngine.pendingTable;
         if( table != null ) {
            loadElementTable( table );
         }

         GameEngine.loadPack( 9, true, -1 );
         table = GameEngine.pendingTable;
         // The script table is kept only while the scripts load and is cleared right after, with
         // pendingTable.
         if( ( GameEngine.scriptTable = table ) != null ) {
            loadScripts( GameEngine.scriptTable );
         }

         GameEngine.scriptTable = null;
         GameEngine.pendingTable = null;
         FileUtil.closePack();
         GameEngine.currentPack = null;
         logStage( "LOAD SYSTEM MENUS" );
         GameEngine.loadMenuLayout( GameEngine.menuLayout );
         FileUtil.openPack( "/15" );

         for( int i = 0; i < 48; ++i ) {
            new StringBuffer().append( "Loading GUI Layers " ).append( i );
            GameEngine.loadGuiLayer( i );
         }

         FileUtil.closePack();
         break;
      case 42:
         for( int i = 0; i < GameEngine.spriteRequests.length; ++i ) {
            GameEngine.requestSprite( GameEngine.spriteRequests[ i ][ 0 ], 0xFFFF );
         }
         break;
      case 44:
         logStage( "LOAD GAME DATA" );
         GameEngine.shortTables = new short[ 3 ][][];
         GameEngine.intTables = new int[ 3 ][][];
         loadGameData();
         break;
      case 45:
         logStage( "LOADING TABLES - GAMEPLAY" );
         break;
      case 46:
         logStage( "LOAD SYSTEM MENU SPRITES CACHE" );
         TileRenderer.releaseTilesets();
         break;
      case 47:
         logStage( "MENU FONTS" );
         break;
      case 51:
         useResource( "/21" );
         initObjects( 0 );
         FileUtil.closePack();
         currentPack = null;
         // falls through
      default:
         logStage( "UNKNOWN!!!" );
         break;
      case 80:
         logStage( "REQUESTING GAMEPLAY SPRITES" );
         applyCarPositions();
         GameEngine.requestSprite( 65, 0xFFFF );
         GameEngine.requestSprite( 5, 0xFFFF );
         GameEngine.requestSprite( 31, 0xFFFF );
         GameEngine.requestSprite( 36, 1 );
         GameEngine.requestSprite( 45, 1 );
         GameEngine.requestCar( carsA );
         GameEngine.requestCar( carsB );
         GameEngine.requestCar( carsC );
         GameEngine.requestSprite( 37, 0xFFFF );
         GameEngine.requestSprite( 38, 0xFFFF );
         GameEngine.requestSprite( 39, 0xFFFF );
         GameEngine.requestSprite( 41, 0xFFFF );
         GameEngine.requestSprite( 43, 0xFFFF );
         if( stageIndex == 12 ) {
            GameEngine.requestSprite( 46, 0xFFFF );
         }

         GameEngine.requestSprite( 44, 0xFFFF );
         GameEngine.requestSprite( 50, 0xFFFF );
         GameEngine.requestSprite( 62, 0xFFFF );
         GameEngine.requestSprite( 51, 0xFFFF );
         break;
      case 81: {
          logStage( "LOADING TILESETS" );
          SpriteLayer layer;
          if( tilesetMode == 1 ) {
             useResource( "/17" );
             GameEngine.loadPack( 18, true, -1 );
             int[][] tilesetTable = GameEngine.pendingTable;
             if( tilesetTable != null ) {
                loadSlotTable( tilesetTable );
             }

             GameEngine.pendingTable = null;
             FileUtil.closePack();
             currentPack = null;
          } else {
             GameEngine.tileset = null;
          }

          useResource( "/17" );
          GameEngine.loadPack( 11, true, -1 );
          int[][] carTable = GameEngine.pendingTable;
          if( carTable != null ) {
             Car.loadCarTable( carTable );
          }

          GameEngine.pendingTable = null;
          FileUtil.closePack();
          currentPack = null;
          GameEngine.loadTileset( getSpawnIndex(), 1, 1, 24 );
          TileRenderer.setTileSize( 32, 32 );
          if( ( layer = GameEngine.getTileset( getSpawnIndex() ) ) != null ) {
             loadWorld( layer, playerIndex, true );
          }
       }
       break;
      case 82:
         logStage( "CREATING ENTITIES - GAMEPLAY" );
         resetGameState();
         // With a secondary index, race state is reset and carsB is released; otherwise carsA is
         // released. Either way the released reference is then set to null.
         if( secondaryIndex >= 0 ) {
            resetRaceState();
            GameEngine.releaseCars( carsB );
            carsB = null;
         } else {
            GameEngine.releaseCars( carsA );
            carsA = null;
         }

         buildNavigation();
         if( resetFlag == 1 ) {
            useResource( "/17" );
            GameEngine.loadPack( 5, true, -1 );
            int[][] slotTable = GameEngine.pendingTable;
            if( slotTable != null ) {
               initSlotTable( slotTable );
            }

            FileUtil.closePack();
            currentPack = null;
            resetFlag = 0;
         }
         break;
      case 83:
         logStage( "LOADING MENUS - GAMEPLAY" );
         break;
      case 84:
         logStage( "LOADING GAMEPLAY SYSTEMS" );
         MathUtil.initTables();
         GameEngine.initCarPool();
         setRaceFlag( 1 );
         GameEngine.initRender();
         if( secondaryIndex >= 0 ) {
            centerCamera();
            cameraTarget = primaryTarget;
         } else {
            placeEntities();
            cameraTarget = fallbackTarget;
         }

         // Every car slot except the player's is cleared once cameras and entities are placed.
         for( int i = 0; i < GameEngine.carSlots.length; ++i ) {
            if( i != playerIndex ) {
               GameEngine.carSlots[ i ] = null;
            }
         }
         break;
      case 85:
         logStage( "LOAD GAME LEVEL DATA" );
         // One of three car types is picked at random; only that type is loaded and the other two
         // are unloaded.
         Car.carType = FileUtil.randomRange( 0, 3 );

         for( int i = 0; i < 3; ++i ) {
            if( i != Car.carType ) {
               GameEngine.unloadCar( i );
            } else {
               GameEngine.loadCar( i );
            }
         }

         carsA = GameEngine.createCar( fallbackTarget, levelCarIndex );
         if( secondaryIndex >= 0 ) {
            cameraTarget = primaryTarget;
            carsB = GameEngine.createCar( primaryTarget, secondaryIndex );
         } else {
            cameraTarget = fallbackTarget;
         }

         if( tertiaryIndex >= 0 ) {
            carsC = GameEngine.createCar( tertiaryTarget, tertiaryIndex );
         }
         break;
      case 86:
         logStage( "LOADING GAMEPLAY TEXT" );
         break;
      case 87:
         GameEngine.setCarField( carsA, 4, 3 );
         GameEngine.setCarField( carsA, 8, 3 );
         GameEngine.setCarField( carsA, 9, 3 );
         GameEngine.setCarField( carsB, 4, 3 );
         GameEngine.setCarField( carsB, 9, 3 );
         GameEngine.setCarField( carsC, 4, 3 );
         GameEngine.setCarField( carsC, 9, 3 );
         GameEngine.setCarField( carsA, 4, 4 );
         GameEngine.setCarField( carsA, 8, 4 );
         GameEngine.setCarField( carsA, 9, 4 );
         GameEngine.setCarField( carsB, 4, 4 );
         GameEngine.setCarField( carsB, 9, 4 );
         GameEngine.setCarField( carsC, 4, 4 );
         GameEngine.setCarField( carsC, 9, 4 );
         break;
      case 140:
         if( !spritesLoading ) {
            spritesLoading = true;
            loadTotal = GameEngine.countSprites();
            logStage( "[0/" + loadTotal + "] - EXECUTE SPRITE REQUESTS" );
         } else {
            logStage( "EXECUTE SPRITE REQUESTS" );
         }

         // executeSpriteRequests returns whether work is still pending; the stage repeats until it
         // returns false, and finishSprites runs once on that last call.
         spritesLoading = GameEngine.executeSpriteRequests( false );
         if( !spritesLoading ) {
            finishSprites();
         }
         break;
      case 141:
         if( !spritesLoading ) {
            spritesLoading = true;
            loadTotal = GameEngine.countSounds();
            logStage( "[0/" + loadTotal + "] - EXECUTE SOUND REQUESTS" );
         } else {
            logStage( "EXECUTE SOUND REQUESTS" );
         }

         // Sound loading reuses the spritesLoading flag to track pending work across calls.
         spritesLoading = GameEngine.executeSounds();
         break;
      case 200:
         logStage( "LOADING RESET RMS" );
         GameEngine.resetRms();
         break;
      case 201:
         logStage( "PICKING NEXT STATE" );
         GameEngine.nextState = 20;
         break;
      case 202:
         break;
      }

   }

   // Builds a log line that is never printed
   private static void logStage( String message ) {
       new StringBuffer().append( logPrefix ).append( message );
   }

   /**
    * Closes the open pack and opens the named one only when the name differs from currentPack;
    * when it matches, openPack is called again without closing. Callers that close a pack
    * themselves set currentPack to null so the next call reopens it.
    */
   static void useResource( String packName ) {
      if( !packName.equals( currentPack ) ) {
         FileUtil.closePack();
         currentPack = null;
         FileUtil.openPack( packName );
         currentPack = packName;
      } else {
         FileUtil.openPack( packName );
      }

   }

   private static void loadWorld( SpriteLayer layer, int worldIdx, boolean flag ) {
      int level = levelIds[ 1 ];
      int world = levelIds[ 0 ];
      useResource( worldNames[ world ] );
      new StringBuffer().append( "worldIdx:" ).append( worldIdx );
      int entry = worldTable[ world ][ level ];
      byte[] mapData = FileUtil.readBytes( entry );
      byte[] tileData = FileUtil.readBytes( entry + 1 );
      byte[] attrData = FileUtil.readBytes( entry + 2 );
      TileRenderer.setup( 0, mapData, tileData, attrData, layer, 0 );
      layer.setLayerFlag( 3 );
      // Buffer length is the product of two tileMap values shifted right by 9, so it is that
      // product divided by 512; a product of 1024 gives a 2-byte buffer.
      byte[] tiles = new byte[ TileRenderer.tileMap[ 0 ][ 5 ] * TileRenderer.tileMap[ 0 ][ 6 ] >> 9 ];
      TileRenderer.clearTiles();

      TileRenderer.fillTiles( 0, tiles );
      FileUtil.closePack();
      currentPack = null;
      useResource( "/24" );
      byte[] worldData = FileUtil.readBytes( world );
      String dump = "[";

      for( int i = 0; i < worldData.length; ++i ) {
          dump = new StringBuffer().append( dump ).append( "" ).append( worldData[ i ] ).append( "," ).toString();
      }

      new StringBuffer().append( dump ).append( "]" );
      // The bytes are read a second time rather than reusing worldData; the string built in the
      // loop above is never used.
      setWorldData( FileUtil.readBytes( world ) );

      FileUtil.closePack();
      currentPack = null;

      // The world size is read from tileMap only after TileRenderer.setup has filled it for layer
      // 0.
      worldW = TileRenderer.tileMap[ 0 ][ 2 ];
      worldH = TileRenderer.tileMap[ 0 ][ 3 ];
   }

   public static void setNextState( int state ) {
      nextState = state;
      currentState = defaultState;
      GameEngine.changeState(3, false);
   }


    /**
     * Reads three record tables from pack "/16", then the car, bonus, script and level tables from
     * "/17", and finally the object records from "/21". Each pack is closed and currentPack
     * cleared before the next is opened.
     */
    private static void loadGameData() {
		useResource( "/16" );

		for (int i = 0; i < 3; ++i) {
			int levels = IndexBlockOffsets[i];
			// A field size of 4 fills intTables; any other size fills shortTables, so exactly one
			// of the two gets an array for each index.
			switch (fieldSizes[i]) {
			case 4:
				intTables[i] = new int[levels][];
				break;
			default:
				shortTables[i] = new short[levels][];
			}
			int table = i;
			byte[] data = FileUtil.readBytes(i);
			int pos = 0;
			// Each record is a 2-byte key, a 1-byte count, then count fields of fieldSizes bytes
			// each. A record with count 3 and 4-byte fields takes 2 + 1 + 12 = 15 bytes.
			while (pos < data.length) {
				short recordKey = FileUtil.readShort(data, pos);
				pos += 2;
				byte count = FileUtil.readByte(data, pos);
				pos++;

				// The count is a signed byte, so a stored value above 127 reads as negative and,
				// like zero, the record is skipped after its header, with no fields consumed.
				if (count > 0) {
					switch (fieldSizes[table]) {
					case 4:
						// Stored records keep the key at index 0 and the count at index 1, with
						// the fields from index 2 on, so length is count + 2.
						int[] intRec = new int[count + 2];
						intRec[0] = recordKey;
						intRec[1] = count;
						for (int k = 2; k < intRec.length; ++k) {
							intRec[k] = FileUtil.readInt(data, pos);
							pos += fieldSizes[table];
						}
						storeTable(table, intRec);
						break;
					default:
						short[] shortRec = new short[count + 2];
						shortRec[0] = (short) recordKey;
						shortRec[1] = (short) count;
						for (int k = 2; k < shortRec.length; ++k) {
							shortRec[k] = FileUtil.readShort(data, pos);
							pos += fieldSizes[table];
						}
						storeTable(table, shortRec);
					}
				}
			}
		}
		FileUtil.closePack();
		currentPack = null;
		useResource("/17");
		GameEngine.loadPack( 5, true, -1 );
		int[][] loaded = pendingTable;
		if( loaded != null ) {
			initSlotTable( loaded );
		}

		GameEngine.loadPack( 14, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			int[][] rows = loaded;
			carStats = new int[ loaded.length ][];
			carIdx = new int[ rows.length ];
			carBase = new int[ rows.length ];

			for( int r = 0; r < rows.length; ++r ) {
				carBase[ r ] = GameEngine.scaleValue( 0 );
				carStats[ r ] = new int[ rows[ r ].length ];

				for( int c = 0; c < rows[ r ].length; ++c ) {
					carStats[ r ][ c ] = GameEngine.scaleValue( rows[ r ][ c ] );
					// Column 0 is checked after column 4 within the same pass, so carIdx ends up
					// holding the scaled column 0 whenever the row has one.
					if( c == 4 ) {
						carIdx[ r ] = GameEngine.scaleValue( rows[ r ][ c ] );
					}

					if( c == 0 ) {
						carIdx[ r ] = GameEngine.scaleValue( rows[ r ][ c ] );
					}

					if( c == 3 ) {
						// Columns 2 and 3 are converted with Car.toFixed before scaling, which
						// overwrites the plain scaled value written above.
						carStats[ r ][ c ] = GameEngine.scaleValue( Car.toFixed( rows[ r ][ c ] ) );
					}

					if( c == 2 ) {
						carStats[ r ][ c ] = GameEngine.scaleValue( Car.toFixed( rows[ r ][ c ] ) );
					}
				}
			}
		}

		GameEngine.loadPack( 15, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			loadElementTable( loaded );
		}

		GameEngine.loadPack(16, true, -1);
		loaded = pendingTable;
		if( loaded != null ) {
			int[][] rows = loaded;
			carBonus = new int[ loaded.length ][];
			carBonusA = new int[ rows.length ];
			carBonusB = new int[ rows.length ];

			for( int r = 0; r < rows.length; ++r ) {
				carBonus[ r ] = new int[ rows[ r ].length ];

				for( int c = 0; c < rows[ r ].length; ++c ) {
					carBonus[ r ][ c ] = GameEngine.scaleValue( rows[ r ][ c ] );
				}

				carBonusA[ r ] = GameEngine.scaleValue( 0 );
			}

			for( int r = 0; r < carBonus.length; ++r ) {
				// A row whose column 1 is zero or negative gets carBonusA set to the scaled value
				// of 1; every other row keeps the scaled 0.
				if( 0 >= carBonus[ r ][ 1 ] ) {
					carBonusA[ r ] = GameEngine.scaleValue( 1 );
				}
			}

			for( int r = 0; r < carBonusB.length; ++r ) {
				carBonusB[ r ] = GameEngine.scaleValue( -1 );
			}
		}

		GameEngine.loadPack( 17, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			int[][] rows = loaded;
			carAux = new int[ loaded.length ][];

			for( int r = 0; r < rows.length; ++r ) {
				carAux[ r ] = new int[ rows[ r ].length ];

				for( int c = 0; c < rows[ r ].length; ++c ) {
					carAux[ r ][ c ] = GameEngine.scaleValue( rows[ r ][ c ] );
				}
			}
		}

		GameEngine.loadPack( 9, true, -1 );
		loaded = pendingTable;
		if( ( scriptTable = loaded ) != null ) {
			loadScripts( scriptTable );
		}

		scriptTable = null;
		GameEngine.loadPack( 3, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			// The array has fixed length 14, so a table with more than 14 rows throws
			// ArrayIndexOutOfBoundsException.
			Car.carLevels = new int[ 14 ];

			for( int r = 0; r < loaded.length; ++r ) {
				Car.carLevels[ r ] = loaded[ r ][ 1 ];
			}
		}

		GameEngine.loadPack( 11, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			Car.loadCarTable( loaded );
		}

		GameEngine.loadPack( 13, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			Car.carModels = loaded;
		}

		FileUtil.closePack();
		currentPack = null;
		useResource( "/21" );
		initObjects( 0 );
		pendingTable = null;
		FileUtil.closePack();
		currentPack = null;
	}


    /**
     * Rebuilds carSlots from pendingTable, keeping only rows whose type is neither 9 nor -1, and
     * clears pendingTable when done. The table must already be loaded, or records.length throws a
     * NullPointerException.
     */
    private static void initObjects( int mode ) {
        for(int i = 0; i < carSlots.length; ++i) {
            carSlots[i] = null;
        }

        slotCount = 0;
        resetSlots();
        int[][] records = pendingTable;

        // Records of type 9 or -1 are skipped
        for(int i = 0; i < records.length; ++i) {
            if(records[i][0] != 9 && records[i][0] != -1) {
                // activeCount is not reset here, so it keeps adding to whatever value it already
                // held; the array size below depends on that.
                ++activeCount;
            }
        }

        carSlots = new int[activeCount][];

        for(int i = 0; i < records.length; ++i) {
            if(records[i][0] != 9 && records[i][0] != -1) {
                int[] record = records[i];
                carSlots[slotCount++] = record;

                // Converts fields 4 through 10 with Car.toFixed and scales fields 57 and 58, so
                // each kept record needs at least 59 entries.
                for(int k = 4; k <= 8; ++k) {
                    record[k] = Car.toFixed(record[k]);
                }

                record[9] = Car.toFixed(record[9]);
                record[10] = Car.toFixed(record[10]);
                record[57] = scaleValue(record[57]);
                record[58] = scaleValue(record[58]);
            }
        }

        pendingTable = null;
    }


   static boolean isSpecialState( int state ) {
      // True only for states 22 and 23.
      return 22 <= state && state <= 22 || 23 <= state && state <= 23;
   }

   /**
    * Modes 5 and 6, and a player with an empty car slot, all use spawn index 68; otherwise the
    * index comes from carSprite for the player's car id.
    */
   private static int getSpawnIndex() {
      if( raceMode == 5 ) {
         return 68;
      } else if( raceMode == 6 ) {
         return 68;
      } else {
         if( carSlots[playerIndex] != null ) {
            int carId = carSlots[playerIndex][0];
            return carSprite[carId];
         }
         return 68;
      }
   }

	public static void centerCamera() {
		// Positions are shifted left by 12, so the camera is placed at x = -128 and y = 64 in a
		// fixed-point format with 12 fractional bits.
		GameEngine.setCameraX(0, -(128 << 12));
		GameEngine.setCameraY(0, 64 << 12);
	}

	private static void placeEntities() {
		for (int i = 0; i < 6; ++i) {
			int[] actor;
			if ((actor = actorSlots[i]) != null && activeActor == actor[0]) {
				// Places the car 240 units away from carPos along the matching actor's angle,
				// which is scaled from degrees into the angleScale units. Only the first actor
				// among the six slots that matches activeActor is used.
				GameEngine.setCarPos(
						(carPos[2] << 12) + scaleByAngle(240 << 12, actor[4] * FileUtil.angleScale / 360),
						(carPos[3] << 12) + scaleByInverseAngle(240 << 12, actor[4] * FileUtil.angleScale / 360));
				break;
			}
		}
		rankCount = 0;

		// Rank ids and scores sit in pairs from levelIds[30] on, id then score; reading stops at
		// the first id that is zero or negative, or after 10 pairs.
		for (int i = 0; i < 10; ++i) {
			int index = 30 + (i << 1);
			int scoreIndex = index + 1;
			int rankId;
			if ((rankId = levelIds[index]) <= 0) {
				break;
			}

			rankIds[rankCount] = rankId;
			rankScores[rankCount++] = levelIds[scoreIndex];
		}

		switch (stageIndex) {
		case 6:
			break;
		}
	}

   /**
    * Clears pools and slots and allocates fresh marker, node, link and path buffers before
    * gameplay entities are created.
    */
   static void resetGameState() {
      CarFactory.clearPool();
      GameEngine.clearAll();
      clearSlots();

      while( effectCount > 0 ) {
         effectSlots[--effectCount] = null;
      }

      effectSlots = null;
      markers = new int[ 20 ][ 7 ];

      for( int i = 0; i < markers.length; ++i ) {
         for( int j = 0; j < markers[ i ].length; ++j ) {
            // Every marker field starts at Integer.MIN_VALUE rather than 0.
            markers[ i ][ j ] = Integer.MIN_VALUE;
         }
      }

      markerCount = 0;
      markerCursor = 0;
      clearSlots();

      while( particleCount > 0 ) {
         particleSlots[--particleCount] = null;
      }

      eventCount = 0;
      GameEngine.resetAll();
      nodeBuffer = new int[ 1024 ][];
      linkBuffer = new int[ 512 ][];
      pathBuffer = new int[ 200 ][];
   }


}
