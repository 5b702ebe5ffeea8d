/*
 * Hero fighter built on Actor. takeDamage spends shield before hit points, applies a hero-specific
 * skill effect, then writes hp and shield into the shared hero stats table, shows it and saves it.
 * setAction gates action changes by deathState and sets the attack flag, frame delay and sound for
 * the new action. draw renders through Actor and advances the death and attack flags that those
 * methods set.
 */
package com.bf.board;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.abc.game.main.BFFAActivity;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.actor.Actor;
import com.bf.formula.LevelState;
import com.bf.sound.SoundId;
import com.bf.sound.SoundPlayer;
import com.game.tool.LevelData2;

public final class Monster extends Actor
{
  private boolean mirrored;
  /**
   * offsetX and offsetY shift the drawing only; draw adds them around super.draw and then puts
   * posX and posY back.
   */
  public int offsetY;
  public int attackState;
  
  public int shield;
  public int maxShield;
  public int hp;
  public int maxHp;
  public int energy;
  
  public int maxEnergy;
  /**
   * 0 alive, 1 dying (set by takeDamage), 2 once draw sees the death animation finish; at 1 or 2
   * setAction accepts only action 2.
   */
  public int deathState;
  public int level;
  public int offsetX;
  
  public Monster(int type, boolean mirrored_)
  {
    this.heroIndex = type;
    this.posX = 118;
    this.posY = 180;
    this.drawMode = 1;
    this.visible = true;
    this.mirrored= mirrored_;
    this.frameDelay = 100;
  }  
  public final void takeDamage(int damage) {
	 // When advantage is 2, damage is raised by 10% and truncated, for example 15 becomes 16.
	 switch(LevelData2.advantage){
	 case 2:
		damage=(int)(damage*1.1);
		break;
	 }
    SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU3);
    // the shield absorbs damage before hit points
    this.shield -= damage;
    // Only the overflow reaches hp: shield 5 and damage 12 leave shield -7, so hp drops by 7 and
    // shield is reset to 0.
    if (this.shield < 0) {
      this.hp += this.shield;
      if (this.hp <= 0)
      {
        this.deathState = 1;
        setAction(2,1);
      }
      this.shield = 0;
    }
    int[][] table;
    switch(this.heroIndex){
    case 1:
	   // Skill level 2 and damage 50 give (int)(0.03 * 100) = 3 energy, capped at maxEnergy.
	   table = LevelState.instance.getSkillLevels();
	   if(table[1][3]>0){
			this.energy = ((int)(0.03F * (table[1][3] * damage)) + this.energy);
			 if (this.energy > this.maxEnergy) {
				 this.energy = this.maxEnergy;
			 }
	   }
	   break;
    case 2:
    	table = LevelState.instance.getSkillLevels();
    	if(table[1][3]>0){
    	   // Heals only on a roll of 0, 10 or 20: level 1 and damage 40 restore (int)(0.1 * 40) =
    	   // 4 hp, capped at maxHp.
    	   switch(AppUtil.random(100)){
    	   case 10:
    	   case 0:
    	   case 20:
    		 this.hp = ((int)(0.1F * (table[1][3] * damage)) + this.hp);
    		   if (this.hp > this.maxHp) {
    			   this.hp = this.maxHp;
    		   }
    		   break;
    	   }
       	 }    	 
    	break;
     default:
    	 break;
    }
    // Row heroIndex gets hp in column 1 and shield in column 3 before the same table is shown and
    // saved.
    table = LevelState.instance.getHeroStats();
    table[this.heroIndex][1] = this.hp;
    table[this.heroIndex][3] = this.shield;
    BFFAActivity.instance.gameScreen.setHeroStats(table);
    LevelState.instance.saveHeroStats(table);
  }
  
  @Override
  public final void setAction(int aState,int repeat)
  {
    // Repeating the current action is ignored, so the attack flag, frame delay and sound are not
    // retriggered.
    if (this.action != aState)
    {
      switch (this.deathState)
      {
      case 1:
      case 2:
        switch (aState)
        {
        case 2:
          break;
        default:
          return;
        }
        break;
      }
      super.setAction(aState,repeat);
      switch (this.action)
      {
      case 3:
      case 4:
      case 5:
      case 6:
        this.attackState = 1;
        break;
      }
      switch (this.action)
      {
      case 0:
    	this.frameDelay=100;
      	break;
      default:
    	this.frameDelay=60;
    	break;
      }
      // For action 3, heroIndex values outside 0 to 3 play no sound.
      switch (this.action)
      {
      case 3:
        switch (this.heroIndex)
        {
        default:
            break;
        case 0:
        case 3:
          SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU7);
          break;
        case 1:
          SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU13);
          break;
        case 2:
          SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU14);
        }
        break;
      case 4:
      case 5:
      case 6:
        SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU16);
        break;  
      }
    }
  }
  
  @Override
  public final void draw(Canvas canvas, Paint paint)
  {
    if (this.mirrored)
    {
      canvas.save();
      canvas.scale(-1.0F, 1.0F, this.posX, this.posY);
    }
    int savedX = this.posX;
    int savedY = this.posY;
    this.posX += this.offsetX;
    this.posY += this.offsetY;
    super.draw(canvas, paint);
    switch (this.deathState)
    {
    case 1:
      if (this.animationDone) {
        this.deathState = 2;
      }
      break;
    }
    // Putting posX and posY back keeps the offsets from accumulating across frames.
    this.posX = savedX;
    this.posY = savedY;
    switch (this.attackState)
    {
    case 1:
      switch (this.action)
      {
      case 3:
      case 4:
      case 5:
      case 6:
    	// During actions 3 to 6, reaching cell 5 moves attackState from 1 to 2.
    	switch(this.frame){
    	case 5:
    	  this.attackState = 2;
          break;
    	}
        break;
      }
      break;
    }

    if (this.mirrored) {
      canvas.restore();
    }
  }
}
