/*
 * Runs a Processing sketch in which the player aims a launcher with the mouse and fires
 * gravity-bound projectiles at square targets, shown one at a time. Each frame, draw() re-aims the
 * launcher from the mouse and fires on a held left button. It then draws the current target, moves
 * and culls the projectiles, and moves to the next level once every target is hit and no shot is
 * airborne. Positions are held with y measured upward from the bottom edge and flipped with
 * height-y only when drawn. A hit spawns an Explosion of particle projectiles that reuse the same
 * motion code.
 */
import processing.core.PApplet;

public class projectile extends PApplet {
  Projectile  p = null;
  Launcher l;
  int bg = 0;
  int fg = 255;
  int oX = 500;
  int oY = 0;
  Projectile fly[];
  Projectile flyTemp[];
  int flyi, flyTempi;
  Target t;
  Explosion e[], e1;
  int ei = 0;
  float vMax, vMin;
  TargetSet ts;
  int level, maxShots;
  
  public void setup(){
    stroke(fg);
    strokeWeight(3);
    fill(fg);
    loop();
    frameRate(80);
  
    maxShots = 100;
    l = new Launcher(oX, oY);
    fly = new Projectile[maxShots];
    flyTemp = new Projectile[maxShots];
    flyTempi = 0;
    flyi = 0;
    e = new Explosion[8];
    e1 = null;
    ts = new TargetSet();  
    level = 1;  
    vMin = MAX_FLOAT;
    
    textSize(40);
  }
  
  public void draw(){
    background(bg);
    l.undraw();
    // The angle uses height-mouseY so that atan2 works in the upward-y frame the launcher lives
    // in.
    l.setA(atan2(height-mouseY-l.getY(), mouseX-oX));  
    // Speed is 0.2 times the launcher-to-mouse distance: a mouse 300 px right and 400 px above the
    // launcher gives 0.2*500 = 100.
    l.setS(0.2f*sqrt(pow((mouseX-oX), 2.0f)+pow((height-mouseY-l.getY()),2.0f)));  
    l.draw();
      
    // Draw Level Number
    stroke(fg);
    text(level, 30, height-30);
        
    // Launch Projectile
    if (mousePressed == true && mouseButton == LEFT && flyi < fly.length && ts.getTI() == 0){
      fly[flyi] = l.fire();        
      flyi++;
    }
      
    // Raise / Lower Launcher
    if (keyPressed){
      if (key == 'a'){
        l.raise();
      } else if (key == 'z'){
        l.lower();
      } else if (key == 'q'){
        print(vMin, vMax, "\n");
        return;
      }
    }  
      
    // Draw Targets
    ts.draw();
      
    // Advance to the next level once all targets are hit
    if (ts.isComplete() && flyi == 0){
      level++;
      // Integer division drives the scaling: level 5 gives 2+1 = 3 targets with base size 100+12 =
      // 112.
      ts = new TargetSet(2 + level/5, 100 + 60/level);
    }
      
    // Draw all projectiles in flight and advance position
    for (int i=0; i<flyi; i++){
      // Projectiles below ground (y < 0) are dropped simply by not being copied into flyTemp.
      if (fly[i].getY() >= 0){
        stroke(fg);   
        fly[i].draw();
        ts.checkCollision(fly[i]);
        fly[i].advance(0.1f);
        flyTemp[flyTempi] = fly[i];
        flyTempi++;
      }  
    }
      
    // Garbage Collection for projectiles
    fly = flyTemp;
    flyi = flyTempi;
    flyTempi = 0;
      
    // Reset target set
    if (flyi == 0 && ts.isActive() == false && ts.targetsRemain() == true && ts.getTI() > 0){
      ts.reset();
    }
  }
    
  /**
   * Targets are presented in order. ti is both the index of the current target and the count
   * already hit, and e holds the explosion of the latest hit.
   */
  class TargetSet{
    Target t[];
    int tn, ti;
    Explosion e;
    int ei;
      
    TargetSet(int n, int s){
      tn = n;
      t = new Target[tn];
      ti = 0;
      e = null;
      ei = 0;
      for (int i=0; i<tn; i++){
        // Sizes fall in [s/2, s/2+s), and the x and y corners are drawn from [10, width-10) and
        // [10, height-10).
        t[i] = new Target(10+parseInt(random(width-20)), 10+parseInt(random(height-20)), parseInt(random(s))+s/2);
      }
    }
    TargetSet(){
      tn = 2;
      t = new Target[tn];
      ti = 0;
      e = null;
      ei = 0;
      // The first level uses two fixed 80-px targets 300 px above the bottom, one near each side.
      t[0] = new Target(100, height-300, 80);
      t[1] = new Target(width-100-80, height-300, 80);
    }
      
    public void reset(){
      ti = 0;
      e = null;
    }
      
    public int getTI(){
      return ti;
    }    
      
    public Boolean targetsRemain(){
      if (ti < tn){
        return true;
      }
      return false;
    }    
  
    public Boolean isActive(){
      if (e != null){
        return true;
      }
      return false;
    }
      
    public Boolean isComplete(){
      if (targetsRemain() == false && isActive() == false){
        return true;
      }
      return false;
    }    
  
    public void checkCollision(Projectile p){
      if (targetsRemain() && t[ti].isCollision(p)){
        // The explosion has 5 particles per pixel of target size, launched at half the hitting
        // projectile's speed.
        e = new Explosion(t[ti].getX(), t[ti].getY(), 5*t[ti].getS(), p.getV() / 2.0f);
        ti++;
      }
    }
      
    public void draw(){
      if (targetsRemain() == true){
        t[ti].draw();
      }
  
      if (isActive() == true){
        // The explosion is discarded once all of its particles have fallen below ground.
        if (e.advance(0.2f)){
          e.draw();
        } else {
          e = null;
        }
      }
    }
  }
    
  class Target{
    int x, y, s;
    Target(int xpos, int ypos, int size){
      x = xpos;
      y = ypos;
      s = size;    
    }
      
    public void draw(){
      stroke(fg);
      fill(fg);
      strokeWeight(1);
      // The square's top-left corner is (x, height-y), so in upward coordinates it covers x..x+s
      // and y-s..y, the same box isCollision tests.
      square(x, height-y, s);
    }
      
    public Boolean isCollision(Projectile p){    
      if (p.getX() >= x && p.getX() <= x+s){
        if (p.getY() <= y && p.getY() >= y-s){
          return true;
        }
      }
      return false;
    }
  
    public int getX(){
      return x;
    }
  
    public int getY(){
      return y;
    }
  
    public int getS(){
      return s;
    }
  }
  
  public int colorScale(float v){
    if (v > 1){
      // Values above 1 are folded to 1/v, so 4 and 0.25 give the same colour.
      v = 1/v;
    } 
    return color(255, v*255, 128);
  }
   
  class Explosion{
    int x, y, n;
    float s, v;
    Projectile p[];
      
    Explosion(int xpos, int ypos, int size, float vel){
      x = xpos;
      y = ypos;
      n = size;    
      v = vel;
      p = new Projectile[n];
      for (int i=0; i<n; i++){
        // Each particle gets a random direction, a speed between 0.5v and 1.5v, and a stroke
        // weight of size/18.
        p[i] = new Projectile(random(1)*2*PI, (random(1)+0.5f)*v, x, y, size/18.0f);
      }
    }
      
    public Boolean advance(float t){
      Projectile p_tmp[] = new Projectile[n];
      int n_tmp = 0;
      for (int i=0; i<n; i++){
        p[i].advance(t);
        if (p[i].getY() > 0){
          p_tmp[n_tmp] = p[i];
          n_tmp++;
        }
      }
      p = p_tmp;
      n = n_tmp;
      
      if (n > 0){
        return true;
      }
      return false;
    }
      
    public void draw(){
      for (int i=0; i<n; i++){
        stroke(255, ((p[i].getV())/100)*255,((v)/90)*255);
        p[i].draw();
      }
    }  
  }
    
  class Projectile{
    float v, vH, vV, x, y, s, g;
  
    Projectile(float angle, float velocity, int xStart, int yStart, float size){
      g = -9.81f;
      v = velocity;
      vH = velocity * cos(angle);     // Velocity Horizontal
      vV = velocity * sin(angle);     // Velocity Vertical (Up/Down)    
      x = xStart;
      y = yStart;
      s = size;
    }
      
    public float getX(){
      return x;
    }
      
    public float getY(){
      return y;
    }
  
    public float getV(){
      return sqrt(pow(vH, 2.0f)+pow(vV, 2.0f));
    }
    
    public float[] getPos(){
      float p[] = new float[2];
      p[0] = x;
      p[1] = y;
      return p;
    }
      
    /**
     * Using the mean of the old and new vertical speeds makes the step exact under constant
     * gravity. With t=0.1 and vV=10, vVNew is 9.019 and y rises by 0.95095.
     */
    public void advance(float t){
      x += t * vH;
      float vVNew = vV + t*g;
      float vVMean = (vV+vVNew)/2.0f;
      y += t * vVMean;
      vV = vVNew;
    }
      
    public void draw(){
      // vMax and vMin record the extremes of speed/400 over every drawn projectile and are printed
      // when 'q' is pressed.
      if (getV()/400.0f > vMax){
        vMax = getV()/400.0f;
      }
      if (getV()/400.0f < vMin){
        vMin = getV()/400.0f;
      }
      strokeWeight(s);   
      point(x, height-y);
    }
  }
 
  class Launcher{
    int x, y, x2, y2;
    float a, s;
  
    Launcher(int xLoc, int yLoc){
      x = xLoc;
      y = yLoc;
      // The barrel starts pointing straight up.
      a = HALF_PI;
      s = 90;
      draw();
    }
      
    public void draw(){
      stroke(fg);
      strokeWeight(2);
      // The barrel length is twice the current speed.
      line(x, height-y, x+2*s*cos(a), height-y-2*s*sin(a));
    }
      
    public void undraw(){
      stroke(bg);
      strokeWeight(3);
      // The wider stroke fully covers the earlier barrel drawn at weight 2.
      line(x, height-y, x+2*s*cos(a), height-y-2*s*sin(a));
    }
  
    public void setA(float angle){
      a = angle;
    }
  
    public void setS(float speed){
      s = speed;
    }
      
    public void raise(){
      y++;
    }
      
    public void lower(){
      y--;
    }
      
    public int getY(){
      return y;
    }
      
    public Projectile fire(){
      return new Projectile(a, s, x, y, 10);
    }
  }
  public void settings() {  size(1000, 1000); }
  static public void main(String[] passedArgs) {
    // The sketch class name is passed to PApplet.main, with any command-line arguments appended
    // after it.
    String[] appletArgs = new String[] { "projectile" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
