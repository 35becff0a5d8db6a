/*
 * The player marble: it picks its sprite set, resets to a start tile, and on each update advances
 * its timer, plays a drop sound once while falling and records the last safe tile. setStart must
 * run before update so that the safe tile and timers exist, and setState(1) later puts the marble
 * back on that saved tile with its velocity cleared. The goal, region, tube and mine hooks change
 * mode and add points, and they play sounds only for the world's primary layer.
 */
import javax.microedition.lcdui.Graphics;

public final class Layer extends Marble
{
	public int	safeX;
	public int	safeY;
	
	/** Creates the player marble.  Calls parent constructor.  */
	public Layer(World	world, int i)
	{
		super(world);
		
		// Only i == 1 selects argbPixels; every other value uses altPixels.
		if(i == 1)
			super.frameData = world.sprites.argbPixels;
		else
			super.frameData = world.sprites.altPixels;
		
		super.frameWidths = world.sprites.widths;
		super.frameHeights = world.sprites.heights;
		
		super.radius = 500;
		
		super.drawBuffer = new int[165];
		
		super.considerFlag = true;
	}
	
	public final void setStart(int[] start)
	{
		super.setStart(start);
		
		// -1 timers mean no split has finished yet; onGoal ignores a negative timeLeft.
		super.timeLeft = -1;
		this.finishTime = -1;
		super.finished = false;
		super.hasLanded = false;
		
		this.safeX = start[0];
		this.safeY = start[1];
		
		ShortQuad quad = TileMap.getCell(this.safeX, this.safeY);
		// The radius is shifted up 10 bits and divided by the surface normal's z, then added to
		// the height at tile centre (512, 512); e.g. radius 500 and normal z 1024 give 500 units
		// above the surface.
		int zScale = (super.radius << 10) / super.normal[2];
		if(quad != null)
			super.state2[2] = zScale + TileMap.interpolate(quad, 512, 512);
		
		super.levelImages = world.levelImages;
	}
	
	protected final void setState(int s)
	{
		switch (s)
		{
			case 1:
				super.tileX = this.safeX;
				super.tileY = this.safeY;
				super.snapToSurface(512, 512);
				this.world.gameView.reset();
				// Tiles are 1024 units wide, so shifting by 10 and adding 512 centres the marble;
				// e.g. tileX 3 gives 3584.
				super.state2[0] = (super.tileX << 10) + 512;
				super.state2[1] = (super.tileY << 10) + 512;
				super.state2[3] = 0;
				super.state2[4] = 0;
				super.state2[5] = 0;
				super.impulseTime = -1;
				super.extraVelTime = -1;
				super.airborne = false;
				super.mode = 4;
				super.stopStartTime = super.currentTime;
				super.animFrame = 0;
				super.animTimer = 100000;
				super.animSet = 0;
				super.state = 3;
				super.rolling = true;
				break;
			default:
				break;
		}
	}
	
	public final boolean update(int dt, int timeLeft)
	{
		try
		{
			super.update(dt, timeLeft);
			super.animate(dt, super.frameData);
			if(!super.finished)
				super.timeLeft -= dt;
			
			ShortQuad quad = TileMap.getCell(super.tileX, super.tileY);
			
			// Play a drop sound once the airborne primary marble has fallen far enough
			if(this == this.world.primaryLayer && super.airborne && !super.hasLanded)
			{
				// The land loop is tried first and the water loop only when the land loop is
				// already playing; hasLanded stays set until setStart clears it, so the sound
				// fires once per fall.
				if(flyFromZ - super.position[2] > 1024 && !Main.isPlaying(Main.dropLandLoop))
				{
					Main.playSound(Main.dropLandLoop);
					super.hasLanded = true;
				}
				else if(flyFromZ - super.position[2] > 1024 && !Main.isPlaying(Main.dropWaterLoop))
				{
					Main.playSound(Main.dropWaterLoop);
					super.hasLanded = true;
				}
			}
			
			if(!super.airborne && quad != null && (super.mode == 0 || super.mode == 2))
			{
				// A tile counts as safe only if flag bit 4 is set, the marble is inside the level
				// borders, and it is within 1024 units above the surface while rolling on the
				// ground.
				if((quad.contact & 0x4) == 0x4 && (super.state2[1] >=  (navigator.borderLeft - super.state2[0])) 
						&& (super.state2[1] <=  (navigator.borderRight - super.state2[0])))
				{
					// Masking with 0x3FF gives the 0..1023 offset inside the current tile for
					// height interpolation.
					short height = TileMap.interpolate(quad, super.state2[0] & 0x3FF, super.state2[1] & 0x3FF);
					if(super.state2[2] < height + 1024)
					{
						new StringBuffer().append("PlayerMarble.update safe: x=").append(super.tileX).append(" y=").append(super.tileY).toString();
						this.safeX = super.tileX;
						this.safeY = super.tileY;
					}
				}
			}
			return true;
		}
		catch(Exception e)
		{
			new StringBuffer().append("PlayerMarble.update ").append(e).toString();
			throw new RuntimeException(new StringBuffer().append("PlayerMarble: update()").append(e).toString());
		}
	}
	
	public final void setImpulse(int impX, int impY, int impulseTime)
	{
		super.impulseTime = impulseTime;
		// Above speed 2400, an impulse against the current x/y velocity (negative dot product) is
		// tripled to brake harder; e.g. impulse (10, 0) against velocity (-5, 0) gives dot -50 and
		// impulse (30, 0).
		if(super.speed > 2400)
		{
			int dot = impX * super.state2[3] + impY * super.state2[4];
			if(dot < 0)
			{
				super.impulse[0] = 3 * impX;
				super.impulse[1] = 3 * impY;
			}
			else
			{
				super.impulse[0] = impX;
				super.impulse[1] = impY;
			}
		}
		else
		{
			super.impulse[0] = impX;
			super.impulse[1] = impY;
		}
		// Mode 2 halves the impulse by an arithmetic shift, which rounds negative values down.
		if(super.mode == 2)
		{
			super.impulse[0] >>= 1;
			super.impulse[1] >>= 1;
		}
	}
	
	public final void render(Graphics g, int p_x, int p_y)
	{
	}
	
	public final void interact(Marble otherMarble)
	{
		int	dx = Math.abs(otherMarble.state2[0] - super.state2[0]);
		int dy = Math.abs(otherMarble.state2[1] - super.state2[1]);
		int dz = Math.abs(otherMarble.state2[2] - super.state2[2]);
		
		// Rejecting on each axis first keeps each square at most 1200 * 1200, well inside int
		// range.
		if(dx > 1200 || dy > 1200 || dz > 1200)
			return;
		// Each squared term is shifted down 10 bits before summing, so the value passed to sqrt
		// stays small.
		int distance = (dx*dx >> 10) + (dy*dy >> 10) + (dz*dz >> 10);
		distance = Distance.sqrt(distance);
		if(distance < 1000)
		{
			otherMarble.collidedWithMarble(this, distance);
		}
	}
		
	public final void onGoal(int bonus)
	{
		// Only a grounded, unfinished marble whose timer has started can score; finished then
		// blocks repeat goals.
		if(super.airborne || super.justLanded || super.timeLeft < 0 || super.finished)
			return;
		super.mode = 6;
		this.addPoints(bonus);
		super.finished = true;
		this.finishTime = super.currentTime;
		if(this == this.world.primaryLayer && !Main.isPlaying(Main.marbleSpawnLoop))
		{
			Main.playSound(Main.marbleSpawnLoop);
		}
	}
	
	public final void onRegion(RectRegion area)
	{
		// Region points are awarded only in the frame the marble has just landed.
		if(!super.justLanded)
			return;
		this.addPoints(area.kind);
		if(this == this.world.primaryLayer && !Main.isPlaying(Main.collectBells))
		{
			Main.playSound(Main.collectBells);
		}
	}
	
	public final void onSpawn(Tube tube)
	{
		// Mode 1 or finished mode 6 ignores tubes, so the delay is not restarted and the points
		// are not added twice.
		if(super.mode == 1 || super.mode == 6)
			return;
		
		super.airborne = false;
		super.mode = 1;
		super.startTime = super.currentTime + Tube.DEFAULT_DELAY;
		super.state = 4;
		this.respawnPoint = tube;
		this.addPoints(tube.points);
		if(this == this.world.primaryLayer && !Main.isPlaying(Main.spawn))
		{
			Main.playSound(Main.spawn);
		}	
	}
	
	public final void onMine(Mine mine)
	{
		// A mine always switches to mode 3 and restarts animation set 1 from frame 0.
		super.mode = 3;
		this.landStartTime = super.currentTime;
		super.animFrame = 0;
		super.animTimer = 10000;
		super.animSet = 1;
		if(this == this.world.primaryLayer)
		{
			Main.playSound(Main.collideObstacle);
		}
	}
}
