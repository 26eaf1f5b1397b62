public final class DialogueScenes extends GameEngine{

//--------------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void updateSlide(int phase)
	{
		// Phase 6 sets up the intro, phase 7 the outro, phase 0 resets, and phase 2 runs the
		// per-frame step. stageState[21] is 0 at rest, 1 while sliding in and 2 while sliding out.
		if(phase == 6)
		{
			setScene(30);

			if(introMode == 1)
			{
				stageState[21] = 1;
				slideWidth = 800;
				slideTimeA = 500;
				slideTimeB = 600;
				// The panel starts one full width off to the left; stage 1 then slides
				// offsets[21][0] up to 0.
				offsets[21][0] = -slideWidth;
			}
			else if(introMode == 2)
			{
				stageState[21] = 1;
				slideWidth = 800;
				slideTimeA = 500;
				slideTimeB = 600;
				// The panel starts one full width off to the right and slides left to 0.
				offsets[21][0] = slideWidth;
			}
			else if(introMode == 3)
			{
				stageState[21] = 1;
				slideWidth = 200;
				slideTimeA = 500;
				slideTimeB = 600;
				// Mode 3 slides on the second axis by 200, counting down to 0.
				offsets[21][1] = slideWidth;
			}
			else if(introMode == 4)
			{
				stageState[21] = 1;
				slideCounter = 1000;
			}
			else if(introMode == 5)
			{
				stageState[21] = 1;
				slideCounter = 0;
			}
			else if(introMode == 0)
			{
				offsets[21][0] = 0;
				offsets[21][1] = 0;
				stageState[21] = 0;
			}
		}

		if(phase == 7)
		{
			// slideCounter starts at 100, the resting value that intro modes 4 and 5 reach, so the
			// counter outros below begin from there.
			slideCounter = 100;
			offsets[21][0] = 0;
			offsets[21][1] = 0;

			// Outro modes 4 and 5 are keyed on introMode, and those branches are reached only when
			// outMode is not 0 to 3, because outMode 0 ends the scene at once.
			if(outMode == 1)
			{
				stageState[21] = 2;
				slideWidth = 800;
				slideTimeA = 500;
				slideTimeB = 600;
			}
			else if(outMode == 2)
			{
				stageState[21] = 2;
				slideWidth = 800;
				slideTimeA = 500;
				slideTimeB = 600;
			}
			else if(outMode == 3)
			{
				stageState[21] = 2;
				slideWidth = 200;
				slideTimeA = 500;
				slideTimeB = 600;
			}
			else if(outMode == 0)
			{
				introMode = 0;
				outMode = 0;
				setStageState(21,false,false);
				sceneDone = true;
				onSceneEnd();
			}
			else if(introMode == 4)
			{
				stageState[21] = 2; 
			}
			else if(introMode == 5)
			{
				stageState[21] = 2;
			}
		}
		if(phase == 0)
		{
			resetState();
			elapsed = 0;
		}
		if(phase == 2)
		{
			switch(stageState[21])
			{
				case 0:
					// While idle, time accumulates; after 1500 ms stage 21 is switched on through
					// setStageState.
					if((elapsed += FileUtil.frameDelta) >= 1500)
					{
						setStageState(21,false,true);
					}
				break;
				case 1:
				{
					// Speed scales with frame time: with slideTimeA 500 and slideTimeB 600, a 60
					// ms frame moves 60*500/600 = 50 units, so an 800-wide slide takes 16 such
					// frames. Integer division drops the remainder, so a very short frame can move
					// 0.
					int movement = FileUtil.frameDelta * slideTimeA / slideTimeB;

					if(introMode == 1)
					{
						offsets[21][0] += movement;
						// Each slide clamps to 0 when it overshoots, so the panel rests exactly in
						// place whatever the frame time.
						if(offsets[21][0] >= 0)
						{
							offsets[21][0] = 0;
							stageState[21] = 0;
						}
					}
					else if(introMode == 2)
					{
						offsets[21][0] -= movement;

						if(offsets[21][0] <= 0)
						{
							offsets[21][0] = 0;
							stageState[21] = 0;
						}
					}
					else if(introMode == 3)
					{
						offsets[21][1] -= movement;

						if(offsets[21][1] <= 0)
						{
							offsets[21][1] = 0;
							stageState[21] = 0;
						}
					}
					else if(introMode == 4)
					{
						// Mode 4 counts slideCounter down from 1000 to 100 (a span of 900), so
						// 900*frameDelta/slideTimeB finishes in about slideTimeB ms of frames.
						// Stage 0 is reached once the counter is at or below 100.
						movement = 900 * FileUtil.frameDelta / slideTimeB;

						if((slideCounter -= movement) <= 100)
						{
							stageState[21] = 0;
						}
					}
					else if(introMode == 5)
					{
						// Mode 5 counts slideCounter up from 0 to 100 over about slideTimeB ms; a
						// 60 ms frame adds 100*60/600 = 10.
						movement = 100 * FileUtil.frameDelta / slideTimeB;

						if((slideCounter += movement) >= 100)
						{
							stageState[21] = 0;	
						}
					}
				}
				break;

				case 2:
				{
					int movement = FileUtil.frameDelta * slideTimeA / slideTimeB;

					if(outMode == 1)
					{
						offsets[21][0] -= movement;

						// The scene ends once the panel has moved a full slideWidth away;
						// introMode and outMode are cleared first so the next scene starts from
						// mode 0.
						if(offsets[21][0] <= -slideWidth)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
					else if(outMode == 2)
					{
						offsets[21][0] += movement;

						if(offsets[21][0] >= slideWidth)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
					else if(outMode == 3)
					{
						offsets[21][1] += movement;

						if(offsets[21][1] >= slideWidth)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
					else if(introMode == 4)
					{
						// Mode 4 outro runs the counter back from 100 up to 1000 at the same rate
						// as the intro.
						movement = 900 * FileUtil.frameDelta / slideTimeB;

						if((slideCounter += movement) >= 1000)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
					else if(introMode == 5)
					{
						movement = 100 * FileUtil.frameDelta / slideTimeB;

						// Mode 5 outro runs the counter from 100 down to 0.
						if((slideCounter -= movement) <= 0)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
				}
				break;
			}

			updateSprite(38,FileUtil.frameDelta);
		}

		return;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	static void setStage(int stage)
	{
		GameEngine.stage = stage;
		// stageTable must contain a row for every stage passed in, or this index throws.
		GameEngine.stageValue = GameEngine.stageTable[stage][0];

		// Stages 1 to 3 reset everything and start play; stage 4 only resets. Stage 5 resets only
		// when trackId is not 1 and locked is 0.
		if(stage > 0 && stage < 4)
		{
			resetAll();
			setPlayState(10);
			playing = 1;
		}
		else if(stage == 4)
		{
			resetAll();
		}
		else if(stage == 5)
		{
			GameEngine.flagA = 1;
			if(trackId != 1)
			{
				if(locked == 0)
				{
					resetAll();
				}
			}
		}

		return;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static void updateDialogue(int phase)
	{
		
		if(phase == 6)
		{
			GameEngine.offsets[6][0] = 0;
			GameEngine.offsets[6][1] = 0;
			GameEngine.stageState[6] = 0;
		}
		if(phase == 5)
		{
			if (claimFirstFlag())
			{
				setOption(1, true);
			}
			
		}
		
		
		if(phase == 7)
		{
			offsets[6][0] = 0;
			offsets[6][1] = 0;
			setStageState(6,false,false);
			popMessage();
			runScript(false);
		}
		if(phase == 0)
		{
			
			GameEngine.resetState();
			setFlag(findIndexById(currentCharacter), true);
			GameEngine.speechTimer = 0;
			setSpriteValue(20,2,stageId);
			setSpriteEnabled(20,0,false);
			int i;
			// A value of -1 in charSprites means no character on that side, and the portrait slot
			// is hidden. A failed lookup also hides it.
			if (charSprites[0] != -1)
			{
				"DIALOGUE - Char left:".concat(String.valueOf(charSprites[0]));
				if((i = findCharSprite(0, charSprites[0], 6)) >= 0)
				{
					
					"DIALOGUE - iCharSpriteLeft:".concat(String.valueOf(i));	
					setSpriteValue(20,4,6,i);
					setSpriteValue(20,4,7,0);
				}
				else
				{
					setSpriteEnabled(20,4,false);	
				}
			}
			else
			{
				setSpriteEnabled(20,4,false);	
			}
			if (charSprites[1] != -1)
			{
				"DIALOGUE - Char right:".concat(String.valueOf(charSprites[1]));
				if((i = findCharSprite(0, charSprites[1], 6)) >= 0)
				{
			
					"DIALOGUE - iCharSpriteRight:".concat(String.valueOf(i));			
					setSpriteValue(20,5,6,i);
					setSpriteValue(20,5,7,0);
				}
				else
				{
					setSpriteEnabled(20,5,false);	
				}
			} 
			else
			{
				setSpriteEnabled(20,5,false);		
			}
			
			
		}
		
		if(phase == 2)
		{
			switch(stageState[6])
			{
				case 0:
					// The first test stops the timer at its first crossing of 200 ms, so sprite 6
					// is switched on exactly once.
					if(speechTimer < 200 && (speechTimer += FileUtil.frameDelta) >= 200)
					{
						setSpriteEnabled(20,6,true);
					}
					
					if(speechTimer >= 200)
					{
						fillRect(GameEngine.rect,20,7);
						// Input is taken only after the 200 ms delay and only for a press inside
						// the rect that fillRect filled for sprite 7.
						if (hasExtraFlag(pointerId) && inRange(pointerX,pointerY,rect[0],rect[1],rect[2],rect[3]))
						{
							if (GameEngine.matrix[0][1] >= 0)
							{
								handleMessageResult(0);
							}
							setStageState(6,false,true);
						}
					}
				break;
			}
			
			updateSprite(20,FileUtil.frameDelta);
		}
		if (phase == 3)
		{
			if(activeSlot != -1)
			{
				moveSprite(20,0,0,0);
			}
		}

		return;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static void handleSceneEvent(int phase, int event)
	{
		if(phase == 6)
		{
			if(menuMode == 1)
			{
				stageState[7] = 1;
				menuWidth = 800;
				menuTimeA = 500;
				menuTimeB = 600;
				offsets[7][0] = -menuWidth;
			}
			else if(menuMode == 2)
			{
				stageState[7] = 1;
				menuWidth = 800;
				menuTimeA = 500;
				menuTimeB = 600;
				offsets[7][0] = menuWidth;
			}
			else if(menuMode == 3)
			{
				stageState[7] = 1;
				menuWidth = 200;
				menuTimeA = 500;
				menuTimeB = 600;
				offsets[7][1] = menuWidth;
			}
			else if(menuMode == 0)
			{
				offsets[7][0] = 0;
				offsets[7][1] = 0;
				stageState[7] = 0;
				resetSceneOverlay();
			}
		}
		if(phase == 7)
		{
			offsets[7][0] = 0;
			offsets[7][1] = 0;

			if(menuOutMode == 1)
			{
				stageState[7] = 2;
				menuWidth = 800;
				menuTimeA = 500;
				menuTimeB = 600;
			}
			else if(menuOutMode == 2)
			{
				stageState[7] = 2;
				menuWidth = 800;
				menuTimeA = 500;
				menuTimeB = 600;
			}
			else if(menuOutMode == 3)
			{
				stageState[7] = 2;
				menuWidth = 200;
				menuTimeA = 500;
				menuTimeB = 600;
			}
			else if(menuOutMode == 0)
			{
				clearSceneLayers();
				menuMode = 0;
				menuOutMode = 0;
				setStageState(7,false,false);

				if(hasSpecial)
				{
					advance();
				}
				else
				{
					popMessage();
					runScript(false);
				}
			}
		}
		if(phase == 0)
		{
			// j holds the frame chosen from the sprite value below; it stays -1 only if none of
			// the branches run.
			int i,j = -1;
			
			flag5 = 0;
			
			if(target != -1)
			{
				FileUtil.loadBank("/9");
				
				for(i = 0; i < targetPairs.length; i++)
				{
					loadSoundClip(targetPairs[i][0],targetPairs[i][1]);
				}
				FileUtil.flushBank();
			}
			else
			{
				loadSoundClip(37,3);
			}
			
			resetState();
			setFlag(findIndexById(currentCharacter), selectedItem == -1);
			menuElapsed = 0;
			setSpriteValue(23,5,stageId);
			
			// Sprite value ranges 0 to 3, 4 to 5, 6 to 8 and above 8 pick frames 70, 71, 72 and
			// 72, along with matching layout values.
			if((i = getSpriteValue(23,5,stageId)) <= 3)
			{
				setSpriteFrame(23,4,70);
				setSpriteValue(23,9,3,306);
				setSpriteValue(23,5,10,4);	
				j = 70;
			}
			else if(i > 3 && i <= 5)
			{
				setSpriteFrame(23,4,71);
				setSpriteValue(23,9,3,362);
				setSpriteValue(23,5,10,4);
				j = 71;
			}
			else if(i > 5 && i <= 8)
			{
				setSpriteFrame(23,4,72);
				setSpriteValue(23,5,7,191);
				setSpriteValue(23,9,3,428);
				setSpriteValue(23,5,10,4);
				j = 72;
			}
			else if(i > 8)
			{
				setSpriteFrame(23,4,72);
				setSpriteValue(23,5,7,191);
				setSpriteValue(23,5,10,3);
				setSpriteValue(23,5,12,4);
				j = 72;
			}
		
			int x = spriteTable[23][4][2];
			int y = spriteTable[23][4][3];
		
			final int[] spriteData;
			// The cursor position is the sprite origin plus the frame offset; if no rect is
			// returned, the previous frameX and frameY stay in place.
			if((spriteData = layers[37].getFrameRect(j,null,0,80)) != null)
			{
				frameX = x + spriteData[0];
				frameY = y + spriteData[1];
			}
			
			int[] spriteData2;
			CLayerHolder layer = getLayer(spriteTable[23][4][6]);
			if((spriteData2 = layer.getFrameBounds(j)) != null)
			{
				setSpriteValue(23,5,7,spriteData2[3] - spriteData2[1]);
			}
			setSpriteEnabled(23,0,false);
			
			if (charSprites[0] == -1)
			{
				setSpriteEnabled(23,2,false);
				resetDialog();
				
				int[] spriteData3;
				// With no left character, the cursor x is shifted by the difference between the
				// frame rects of variants 80 and 79. This line assumes getFrameRect returns
				// non-null.
				x = (spriteData3 = layer.getFrameRect(j,null,0,79))[0];
				frameX -= x - spriteData3[0];
				setSpriteValue(23,9,2,400);
			}
			else
			{
				"DIALOGUE2 - Char left:".concat(String.valueOf(charSprites[0]));
				if((i = findCharSprite(0, charSprites[0], 2)) >= 0)
				{
					"DIALOGUE2 - iCharSpriteLeft:".concat(String.valueOf(i));
					
					// Character 42 loads from bank /9 with clip 8; the others load from /7 using
					// clip i-7.
					if (i == 42)
					{
						FileUtil.loadBank("/9");
						loadSoundClip(i,8);
						FileUtil.flushBank();
					}
					else
					{
						FileUtil.loadBank("/7");
						loadSoundClip(i,i-7);
						FileUtil.flushBank();
					}
					
					setSpriteValue(23,2,6,i);
					if (i == 13)
					{
						setSpriteValue(23,2,7,10);	
					}
					else
					{
						setSpriteValue(23,2,7,11);
					}
				}
				else
				{
					setSpriteEnabled(23,2,false);	
				}
				setSpriteValue(23,9,2,410);
			}
		
			// With no right character, the left slot is switched back on even if the lookup above
			// disabled it. A right character that is found replaces the left one.
			if(charSprites[1] == -1)
			{
				setSpriteEnabled(23,3,false);
				setSpriteEnabled(23,2,true);
			}
			else
			{
				"DIALOGUE2 - Char right:".concat(String.valueOf(charSprites[1]));
				if((i = findCharSprite(0, charSprites[1], 2)) >= 0)
				{
					"DIALOGUE2 - iCharSpriteRight:".concat(String.valueOf(i));
					
					FileUtil.loadBank("/7");
					loadSoundClip(i,i-7);
					FileUtil.flushBank();
					setSpriteValue(23,3,6,i);
					setSpriteValue(23,3,7,11);
					setSpriteEnabled(23,3,true);
					
					setSpriteEnabled(23,2,false);				
				}
			}
		
			frameRect[0] = spriteTable[23][7][2];
			frameRect[1] = spriteTable[23][7][3];
			frameRect[2] = frameRect[0] + spriteTable[23][7][6];
			frameRect[3] = frameRect[1] + spriteTable[23][7][7];
			setSpriteValue(23,16,spriteRef);
			setSpriteEnabled(23,17,spriteRef);
		}
		
		if(phase == 5)
		{
			switch(event)
			{
				case 16:
					stopMusic();
					if(currentScene != 5)
					{
						if(!isPaused())
						{
							if (currentScene != 25)
							setScene(24);
						}
					}
					else
					{
						setScene(19);
					}
					try {
						// This blocks the calling thread for one second after the music stops; any
						// interruption is ignored.
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				break;
			}
		}
		if(phase == 2)
		{
			setSpriteValue(23,16,spriteRef);
				
			switch(stageState[7])
			{
				case 0:
					if(menuElapsed < 500)
					{
						menuElapsed += FileUtil.frameDelta;
					}
					
					if(menuElapsed >= 500)
					{
						fillRect(GameEngine.rect,23,8);
						if (selectedItem == -1 && hasExtraFlag(pointerId) && inRange(pointerX,pointerY,rect[0],rect[1],rect[2],rect[3]))	
						{
							// A press begins the first move only when no item is selected and flag
							// 16 of sprite 23 is clear.
							if(!isFlagSet(23,16))
							{
								startFirstMove();
							} 
						}	
					}
					
				break;

				case 1:
				{
					int movement = FileUtil.frameDelta * menuTimeA / menuTimeB;

					if(menuMode == 1)
					{
						offsets[7][0] += movement;

						if(offsets[7][0] >= 0)
						{
							offsets[7][0] = 0;
							stageState[7] = 0;
							resetSceneOverlay();
						}
					}
					else if(menuMode == 2)
					{
						offsets[7][0] -= movement;

						if(offsets[7][0] <= 0)
						{
							offsets[7][0] = 0;
							stageState[7] = 0;
							resetSceneOverlay();
						}
					}
					else if(menuMode == 3)
					{
						offsets[7][1] -= movement;

						if(offsets[7][1] <= 0)
						{
							offsets[7][1] = 0;
							stageState[7] = 0;
							resetSceneOverlay();
						}
					}
				}
				break;

				case 2:
				{
					int movement = FileUtil.frameDelta * menuTimeA / menuTimeB;

					if(menuOutMode == 1)
					{
						offsets[7][0] -= movement;

						if(offsets[7][0] <= -menuWidth)
						{
							menuMode = 0;
							menuOutMode = 0;
							setStageState(7,false,false);
							popMessage();
							runScript(false);
						}
					}
					else if(menuOutMode == 2)
					{
						offsets[7][0] += movement;

						if(offsets[7][0] >= menuWidth)
						{
							menuMode = 0;
							menuOutMode = 0;
							setStageState(7,false,false);
							popMessage();
							runScript(false);
						}
					}
					else if(menuOutMode == 3)
					{
						offsets[7][1] += movement;

						if(offsets[7][1] >= menuWidth)
						{
							menuMode = 0;
							menuOutMode = 0;
							setStageState(7,false,false);
							popMessage();
							runScript(false);
						}
					}
				}
				break;
			}
			updateSprite(23,FileUtil.frameDelta);
		}
		if (phase == 3)
		{
			if(selectedItem != -1)
			{
				int type = itemTable[selectedItem][0];
				int id = itemTable[selectedItem][1];

				if(type == 1 && (id == 1 || id == 0))
				{
					moveSprite(type,id,offsets[type][0],offsets[type][1]);
				}
				else
				{
					setSpriteRect(posRect,type,id);
					setSpriteFrame(type,id,offsets[type][0],offsets[type][1]);
				}
				moveSprite(21,4,offsets[21][0],offsets[21][1]);	
			}
		}
		if( phase == 4)
		{
			// Cues A to C are drawn only while some active character is not in state 2; cues D to
			// F are always drawn.
			if(!allCharactersIdle())
			{
				if(cueA)
				{
					moveSprite(1,0,0,0);
					setSpriteEnabled(23,10,true);
				}
				if(cueB)
				{
					moveSprite(1,1,0,0);
					setSpriteEnabled(23,11,true);
				}
				if(cueC)
				{
					setSpriteFrame(1,8,0,0);
					setSpriteEnabled(23,12,true);
				}
			}
			
			if(cueD)
			{
				if(selectorValue == 0)
				{
					setSpriteFrame(1,9,0,0);
					setSpriteEnabled(23,12,true);
				}
				else
				{
					setSpriteFrame(1,10,0,0);
					setSpriteEnabled(23,11,true);
				}
			}
			if(cueE)
			{
				moveSprite(2,8,0,0);
				setSpriteEnabled(23,13,true);
			}
			if(cueF)
			{
				setSpriteState(1,27);
				setSpriteEnabled(23,14,true);
			}
			if(sceneIndex == 22 && target == 6)
			{
				return;
			}
			// blinking cursor: frame alternates every 256 ms
			layers[37].drawFrame(FileUtil.drawMode,4,(System.currentTimeMillis() & 256) != 0L ? 0 : 1,frameX, frameY,0);
		}
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private static void resetSceneOverlay()
	{
		setSpriteActive(23,5,true);
		setSpriteEnabled(23,4,true);
		return;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------

	static void clearSceneLayers()
	{
		setSpriteActive(23,5,true);
		setSpriteEnabled(23,4,true);
		
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	static void positionSpeechBubble()
	{
		int type = 21;
		int id = 4;
		copySprite(rectA,type,id);
		
		// The bubble is centred horizontally on posRect and placed so its bottom sits on the
		// rect's top edge.
		setSpriteValue(type,id,2,(posRect[0] + posRect[2]) / 2);
		setSpriteValue(type,id,3,posRect[1] - rectA[3]);

		if(currentScene == 5)
		{
			copySprite(type,id,43);
			setSpriteOffset(type,id);
		}
		else
		{
			copySprite(type,id,41);		
			setSpriteOffset(type,id);
		}

		setSpriteRect(rectB,21,0);
		// The edge pieces are inset by 5 units from each side of posRect.
		setSpriteValue(21,0,3,posRect[1] - rectB[3] + 5);
		setSpriteValue(type,1,2,posRect[0] - rectB[2] + 5);
		setSpriteValue(type,2,2,posRect[2] - rectB[0] - 5);
		setSpriteValue(type,3,3,posRect[3] - rectB[1] - 5);

		return;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private static void offsetSpriteRect(int type, int id)
	{
		if(type == 1 && (id == 1 || id == 0))
		{
			copySprite(posRect,type,id);
		}
		else
		{
			setSpriteRect(posRect,type,id);
		}

		// posRect is converted from sprite-relative to absolute coordinates by adding the sprite's
		// x (index 2) and y (index 3) to both corners.
		posRect[0] += spriteTable[type][id][2];
		posRect[1] += spriteTable[type][id][3];
		posRect[2] += spriteTable[type][id][2];
		posRect[3] += spriteTable[type][id][3];

		return;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static boolean hasTarget()
	{
		return target != -1;
		
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	

	public static boolean allCharactersIdle()
	{
		int i = 0;
		int max = charList.length;
		for(i = 0; i < max; i++)
		{
			// Characters that are inactive are ignored; any active character whose state is not 2
			// means the group is not idle.
			if(charState[i] != 2 && charActive[i])
			{
				return false;
			} 
			
		}
		return true;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void restoreSceneIfActive(int stageId)
	{
		if(sceneIndex == -1)
		{
			return;
		}

		// The script resumes only when the scene entry for this target has kind 2 and names this
		// stageId. When sceneIndex is -1, nothing happens.
		if(sceneTable[sceneIndex][target][0] == 2 && sceneTable[sceneIndex][target][1] == stageId)
		{
			runScript(false);
		}

		return;
	}
}
