/*
 * Computes hemocytometer cell concentrations from counts typed into Swing text fields, and draws a
 * counting-chamber grid on an AWT canvas that can also simulate a sample for practice. init builds
 * the form and wires Go to go, Clear to clear and Training to train. Both go and a simulated count
 * end in cal, which reads every input field and writes the three result fields. train sets the
 * shared isTrain flag and repaints, and GraphCanvas.paint then scatters random cells, tallies them
 * with withinBlock and upleftCorner, and passes the tallies to setResults. init must run before
 * clear or train, because both repaint the canvas that init creates.
 */
import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Hemocytometer calculator
 * 
 */

public class Hemocytometer extends Applet {

	/**
	 * Go runs go, Clear runs clear and Training runs train, as wired in init.
	 */
	private JButton
	bn = new JButton("Go"),
	clear = new JButton("Clear"),
	train = new JButton("Training");
	/**
	 * jtf1 is dilution, jtf2 and jtf3 the cell and dye parts of the ratio, jtf4 the squares
	 * counted, jtf5 to jtf7 viable counts, jtf8 to jtf10 dead counts, and jtf11 to jtf13 the
	 * outputs cal writes.
	 */
	private JTextField
	jtf1 = new JTextField(2),
	jtf2 = new JTextField(2),
	jtf3 = new JTextField(2),
	jtf4 = new JTextField(2),
	jtf5 = new JTextField(3),
	jtf6 = new JTextField(3),
	jtf7 = new JTextField(3),
	jtf8 = new JTextField(3),
	jtf9 = new JTextField(3),
	jtf10 = new JTextField(3),
	jtf11 = new JTextField(5),
	jtf12 = new JTextField(5),
	jtf13 = new JTextField(5);


	/**
	 * Static so that main can size the frame before any instance is initialised.
	 */
	private static int appletW = 900, appletH = 420;
	/**
	 * The grid spans ecanvW minus two margins, 390 - 90 = 300 px, split into 12 squares of 25 px
	 * each; paint, withinBlock and upleftCorner all derive that 25 from these fields.
	 */
	private int canvW = 420, canvH = 420, ecanvW = 390, ecanvH = 390, margin = 45;
	private double  xcenter = canvW/2, ycenter = canvH/2 + margin/2;

	/**
	 * Thin, medium and thick strokes for the finest lines, the ordinary grid and the block
	 * borders.
	 */
	static final BasicStroke stroke1 = new BasicStroke(1.0f);
	static final BasicStroke stroke2 = new BasicStroke(2.0f);
	static final BasicStroke stroke3 = new BasicStroke(3.0f);
	static final Color antiqueWhite = new Color(250,235,215), wheat = new Color(245,222,179);
	/**
	 * cellColor fills viable dots and deadColor fills dead dots in training mode.
	 */
	static final Color cellColor = new Color(255,250,240), deadColor = new Color(65,105,225);
	static final Font primerFont = new Font("Serif", Font.PLAIN, 11);

	private boolean isTrain;
	private GraphCanvas canv;

	private static Hemocytometer instance = null;
	/**
	 * Returns the same instance on every call, creating it on the first; it does not call init,
	 * and main builds its own separate instance.
	 */
	public static Hemocytometer getHemocytometer(){
		//use singleton
		if (instance == null)
			instance = new Hemocytometer();
		return instance;
	}
	/**
	 * Initialization
	 */
	public void init() {

		this.setSize(appletW, appletH);
		this.setLayout(new BorderLayout());

		JPanel panel = new JPanel();
		canv = new GraphCanvas(this);
		canv.setSize(canvW, canvH);
		panel.add(canv);
		this.add(panel, BorderLayout.WEST);
		JPanel p1 = new JPanel();
		p1.add(new JLabel("Cell Dilution (fold) "));
		p1.add(jtf1);
		JPanel p2 = new JPanel();
		p2.add(new JLabel("Cell / Dye Ratio "));
		p2.add(jtf2);
		p2.add(new JLabel(":"));
		p2.add(jtf3);
		JPanel p3 = new JPanel();
		p3.add(new JLabel("<html>Number of 1/16<sup>th</sup> Squares Counted</html> "));
		p3.add(jtf4);

		// the viable number panel

		JPanel p4 = new JPanel();
		// GridLayout fills row by row, so the blank panel p5 sits above the row labels and the
		// three headings line up over the Count 1 to 3 fields.
		p4.setLayout(new GridLayout(3, 4));
		JPanel p5 = new JPanel();
		p4.add(p5);
		p4.add(new JLabel("<html><font size=-1>Count 1</font></html>"));
		p4.add(new JLabel("<html><font size=-1>Count 2</font></html>"));
		p4.add(new JLabel("<html><font size=-1>Count 3</font></html>"));
		p4.add(new JLabel("Viable Cell Count:"));
		p4.add(jtf5);
		p4.add(jtf6);
		p4.add(jtf7);
		p4.add(new JLabel("Dead Cell Count:"));
		p4.add(jtf8);
		p4.add(jtf9);
		p4.add(jtf10);

		JPanel p6 = new JPanel();
		p6.add(new JLabel("<html>Viable Cell Concentration ( 10<sup>6</sup> cell/ml): </html>"));
		p6.add(jtf11);
		JPanel p7 = new JPanel();
		p7.add(new JLabel("<html>Total Cell Concentration ( 10<sup>6</sup> cell/ml): </html>"));
		p7.add(jtf12);
		JPanel p8 = new JPanel();
		p8.add(new JLabel("<html>Percentage of viable cells (%): </html>"));
		p8.add(jtf13);
		JPanel p9 = new JPanel();
		p9.add(bn);
		p9.add(clear);
		p9.add(train);

		JPanel p10 = new JPanel();
		// Every part goes in column 0 with gridy 0 to 7, stacking the form vertically in that
		// order.
		p10.setLayout(new GridBagLayout());
		GridBagConstraints  c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		p10.add(p1, c);
		c.gridx = 0;
		c.gridy = 1;
		p10.add(p2, c);
		c.gridx = 0;
		c.gridy = 2;
		p10.add(p3, c);
		c.gridx = 0;
		c.gridy = 3;
		p10.add(p4, c);
		c.gridx = 0;
		c.gridy = 4;
		p10.add(p6, c);
		c.gridx = 0;
		c.gridy = 5;
		p10.add(p7, c);
		c.gridx = 0;
		c.gridy = 6;
		p10.add(p8, c);
		c.gridx = 0;
		c.gridy = 7;
		p10.add(p9, c);

		this.add(p10, BorderLayout.EAST);

		bn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				go();
			}
		});

		clear.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				clear();
			}
		});


		train. addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				train();
			}
		});

		p1.setBackground(antiqueWhite);
		p2.setBackground(antiqueWhite);
		p3.setBackground(antiqueWhite);
		p4.setBackground(antiqueWhite);
		p5.setBackground(antiqueWhite);
		p6.setBackground(antiqueWhite);
		p7.setBackground(antiqueWhite);
		p8.setBackground(antiqueWhite);
		p9.setBackground(antiqueWhite);

		panel.setBackground(antiqueWhite);
		p10.setBackground(antiqueWhite);
		bn.setBackground(Color.white);
		clear.setBackground(Color.white);
		train.setBackground(Color.white);

		this.setBackground(antiqueWhite);

		// Fills the default inputs; this has to come after canv is created, since clear repaints
		// it.
		clear();
	}

	/**
	 * Calculate
	 */
	public void go() {
		// Resets the flag so a later repaint shows the empty grid rather than a new random sample.
		isTrain = false;
		cal();
	}

	/**
	 * If a field holds text that is not a number, getv throws before any result field is written,
	 * so the old results stay.
	 */
	public void cal() {
		double ddf = getv(jtf1), 
		tp1 = getv(jtf2),
		tp2 = getv(jtf3),
		n16 = getv(jtf4),
		d1 = getv(jtf5),
		d2 = getv(jtf6),
		d3 = getv(jtf7),
		d4 = getv(jtf8),
		d5 = getv(jtf9),
		d6 = getv(jtf10);

		double tmp = 0;
		int n = 0;
		// Only positive counts are averaged, so a blank or zero field is treated as not counted;
		// for example 40, 0 and 50 give (40+50)/2 = 45.
		if (d1>0) { tmp += d1; ++n;}
		if (d2>0) {tmp += d2; ++n;}
		if (d3>0) {tmp += d3; ++n;}
		// The tmp > 0 test also keeps n = 0 from being a divisor when nothing was counted.
		if (tmp > 0) tmp /= n;
		d1 = tmp;

		tmp = 0;
		n=0;
		if (d4>0) {tmp += d4; ++n;}
		if (d5>0) {tmp += d5; ++n;}
		if (d6>0) {tmp += d6; ++n;}
		if (tmp > 0) tmp /= n;
		d2 = tmp;

		// Average × dilution × (cell+dye)/cell gives cells per 16 squares; /100 turns that into
		// 10^6 cells/mL, and 16/n16 scales a partial count. Example: 50 cells, dilution 2, ratio
		// 1:1, 16 squares gives 50·2·2/100 = 2.0. A cell part or square count of 0 yields Infinity
		// or NaN, as these are double divisions.
		double viableDensity = d1 * ddf * (tp1+tp2)/tp1 /100 * 16/ n16;
		double deadDensity = d2 * ddf * (tp1+tp2)/tp1/100 * 16/ n16;
		double totalDensity = viableDensity + deadDensity;
		// 16 of the 1/16th squares cover 1 mm x 1 mm x 0.1 mm = 10-4 mL.
		// 1/16 square has area 1/16 mm^2 = 1/1600 cm^2

		jtf11.setText(""+round2(viableDensity));
		jtf12.setText(""+round2(totalDensity));
		// With no cells at all the percentage box is left empty, as clear leaves it.
		if (totalDensity > 0) 
			jtf13.setText(""+round2( (viableDensity/totalDensity)*100.0));
		else
			jtf13.setText("");
	}

	public float round2(double d){
		// Rounds half up to three decimals and narrows to float: 2.34567 becomes floor(2345.67 +
		// 0.5)/1000 = 2.346.
		return (float)  (Math.floor(d*1000.0 + 0.5) / 1000.0);
	}

	public double getv(JTextField tf) {
		// A blank field reads as 0, which cal's averaging then skips.
		if (tf.getText().trim().length() > 0)
			return new Double(tf.getText());
		else
			return 0;
	}

	public void clear(){

		isTrain = false;
		// Defaults are no dilution, a 1:1 ratio and all 16 squares, which leave the formula scaled
		// only by /100.
		jtf1.setText("1");
		jtf2.setText("1");
		jtf3.setText("1");
		jtf4.setText("16");
		jtf5.setText("");
		jtf6.setText("");
		jtf7.setText("");
		jtf8.setText("");
		jtf9.setText("");
		jtf10.setText("");

		jtf11.setText("");
		jtf12.setText("");
		jtf13.setText("");

		canv.repaint();
	}

	public void train() {
		// The flag stays set, so every repaint until go or clear draws a fresh random sample and
		// overwrites the count fields.
		isTrain = true;
		canv.repaint();
	}


	/**
	 * Inner class graphic canvas, paint the graphics and draw the canvas
	 */
	public static class GraphCanvas extends Canvas {
		int fontSize;
		BufferedImage bimage;
		private final Hemocytometer outer;

		public GraphCanvas(Hemocytometer outer) {
			this.outer = outer;
			fontSize = 9;
		}



		/**
		 * Overridden to skip the default clear to background before painting; paint covers the
		 * whole canvas with its opaque image.
		 */
		public void update(Graphics g)
		{
			paint(g);
		}

		public void paint(Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g;		

			Color sq1stroke = new Color(205,92,92);



			// (390 - 2·45)/12 = 25 px per square; integer division rounds down any remainder.
			int sq1w = (outer.ecanvW-2*outer.margin)/12;
			int sq1h = sq1w;


			/////////////////////////////////////////////////////////////////////////////////

			bimage = (BufferedImage) createImage(outer.canvW, outer.canvH);
			// All drawing goes to an off-screen image that is copied to the screen in one step at
			// the end.
			Graphics2D g2do = bimage.createGraphics();

			g2do.setBackground(Color.white);
			g2do.setPaint(Hemocytometer.wheat);

			g2do.fillRect(0, 0, outer.canvW, outer.canvH);

			g2do.setFont(Hemocytometer.primerFont);


			g2do.setPaint(Color.black);
			g2do.drawString("Hemocytometer Calculator", 10, 10);
			g2do.drawString("labtools.example", outer.ecanvW - 110, 10);


			// Grid lines are white on the wheat fill.
			g2do.setPaint(Color.white);



			g2do.setStroke(stroke2);

			// Skipping i = 5 to 7 leaves the middle block free for the finer lines below; each
			// line runs one square past the grid on both sides.
			for (int i = 0; i < 13; ++i) {
				if (i < 5 || i > 7) {
					g2do.drawLine(outer.margin-sq1w, outer.margin + i * sq1h, outer.ecanvW-outer.margin+sq1w, outer.margin + i * sq1h);
					g2do.drawLine(outer.margin + i * sq1w, outer.ecanvH-outer.margin+sq1h, outer.margin + i * sq1w, outer.margin-sq1h);
				}
			}

			// the center of hemocytometer

			int sq2w = 4 * sq1w / 5, sq2h = sq2w;
			// The middle block (x and y from 145 to 245) gets lines every 4/5 square, 20 px, the
			// line at 245 coming from the loop above.
			for (int i = 0; i < 5; ++i) {
				g2do.drawLine(outer.margin-sq1w, outer.margin+4*sq1h + i * sq2h, 
						outer.ecanvW-outer.margin+sq1w, outer.margin+ 4*sq1h + i * sq2h);
				g2do.drawLine(outer.margin+ 4*sq1w + i * sq2w, outer.ecanvH-outer.margin+sq1h, 
						outer.margin + 4*sq1w + i * sq2w,  outer.margin-sq1h);
			}

			// 20/4 = 5 px lines subdivide the middle block 20 ways each way.
			int sq3w = sq2w/4, sq3h = sq3w;
			g2do.setStroke(stroke1);

			for (int i = 0; i < 20; ++i) {
				g2do.drawLine(outer.margin-sq1w, outer.margin+4*sq1h + i * sq3h, 
						outer.ecanvW-outer.margin+sq1w, outer.margin+ 4*sq1h + i * sq3h);
				g2do.drawLine(outer.margin+ 4*sq1w + i * sq3w, outer.ecanvH-outer.margin+sq1h, 
						outer.margin + 4*sq1w + i * sq3w,  outer.margin-sq1h);
			}

			g2do.setStroke(stroke3);

			// Thick lines at 4 and 8 squares split the grid into the 3 × 3 blocks that
			// upleftCorner numbers.
			for (int i = 0; i< 2; ++i) {
				g2do.drawLine(outer.margin, outer.margin + (i+1) * 4*sq1h, 
						outer.ecanvW-outer.margin,  outer.margin+ (i+1) * 4*sq1h);

				g2do.drawLine(outer.margin + (i+1) * 4*sq1w, outer.ecanvH-outer.margin, 
						outer.margin + (i+1) * 4*sq1w,  outer.margin);


			}

			// mark one 1/16th square and point a label at it


			/////////////////////////////////////////////////////////////////
			g2do.setStroke(stroke1);
			g2do.setPaint(sq1stroke);
			// Outlines one 25 px square, x 295 to 320 and y 70 to 95, as the sample square.
			g2do.drawLine(outer.margin + 10*sq1w, outer.ecanvH-outer.margin- 11*sq1h , outer.margin + 11*sq1w, outer.ecanvH-outer.margin- 11*sq1h);
			g2do.drawLine(outer.margin + 10*sq1w, outer.ecanvH-outer.margin- 10*sq1h , outer.margin + 11*sq1w, outer.ecanvH-outer.margin- 10*sq1h);
			g2do.drawLine(outer.margin + 10*sq1w, outer.ecanvH-outer.margin- 10*sq1h , outer.margin + 10*sq1w, outer.ecanvH-outer.margin- 11*sq1h);
			g2do.drawLine(outer.margin + 11*sq1w, outer.ecanvH-outer.margin- 10*sq1h , outer.margin + 11*sq1w, outer.ecanvH-outer.margin- 11*sq1h);

			// Leader from that square's centre to the label placed right of the grid.
			g2do.drawLine(outer.margin + 10*sq1w + sq1w/2, outer.ecanvH-outer.margin- 10*sq1h -sq1h/ 2, 
					outer.margin+ 12*sq1w+5, outer.margin+5);
			g2do.drawString("1/16th square", outer.margin+ 12*sq1w+5, outer.margin+5);



			// 1 mm scale


			g2do.drawLine(outer.margin+ 12*sq1w+2, outer.ecanvH-outer.margin- 4*sq1h , outer.margin+ 12*sq1w+20, outer.ecanvH-outer.margin- 4*sq1h   );
			// The two ticks at y 245 and 145 are one block, four squares, apart, which is what the
			// 1 mm label marks; the arrows stop sq1h/3 short of the text at y 195.
			g2do.drawLine(outer.margin+ 12*sq1w+2, outer.ecanvH-outer.margin- 8*sq1h , outer.margin+ 12*sq1w+20, outer.ecanvH-outer.margin- 8*sq1h   );
			g2do.drawLine(outer.margin+ 12*sq1w+10, outer.ecanvH-outer.margin- 4*sq1h, outer.margin+ 12*sq1w+10, outer.ecanvH-outer.margin- 6*sq1h + sq1h/3);
			g2do.drawLine(outer.margin+ 12*sq1w+10, outer.ecanvH-outer.margin- 8*sq1h, outer.margin+ 12*sq1w+10, outer.ecanvH-outer.margin- 6*sq1h - sq1h/3);

			g2do.drawString("1 mm", outer.margin+ 12*sq1w+2, outer.ecanvH-outer.margin- 6*sq1h + 4);
			g2do.drawString("0.1 mm deep", outer.ecanvW-outer.margin+5, outer.ecanvH-20);

			/////////////////////////////////////////////////////////////////////
			//random cell locations

			if (outer.isTrain) {
				
				g2do.setPaint(cellColor);
				// Between 200 and 699 cells.
				int cellNumber = (int) (200 + Math.random()*500);

				int[][] markerPoints = new int[outer.ecanvW -2*outer.margin][outer.canvH - 2*outer.margin];
				
				// randomly select three 1/16 th squares
				int[] cnt = new int[3];
				int[] dcnt = new int[3];
				int[] start = new int[3];
				// firstBlock and step each run 1 to 3, so the three blocks are distinct and never pass
				// 3 + 2*3 = 9. For example, 2 and 3 give blocks 2, 5 and 8.
				int firstBlock = (int) (Math.random()*3 + 1);
				int step = (int) (Math.random()*3 + 1);
				start[0] = firstBlock;
				start[1] = firstBlock + step; 
				start[2] = firstBlock + 2*step;

				for (int i = 0 ; i < 3; ++i) {

					// mark the left and top edges of the selected block
					int[] uLeft = outer.upleftCorner(start[i]);
					// Red lines, one block long, trace the top and left edges of each chosen
					// block.
					g2do.setPaint(Color.red);
					g2do.drawLine(uLeft[0], uLeft[1], uLeft[0],  uLeft[1]+4*sq1h);
					g2do.drawLine(uLeft[0], uLeft[1], uLeft[0] + 4*sq1w,  uLeft[1]);
				}
				
				// plot
				g2do.setPaint(cellColor);
				// Each cell is dead with a probability below 0.25.
				double deadcell = Math.random()/4;
				
				int totalCell = 0, totalDeadCell = 0;
				for (int i = 0; i < cellNumber; i++ ) {
					// Coordinates cover the grid plus one square beyond each edge, 20 to 369 px,
					// matching the extended grid lines.
					int xcor = outer.margin-sq1w + (int)( (outer.ecanvW-2*outer.margin + 2* sq1w) * Math.random());
					int ycor = outer.margin-sq1h + (int)((outer.ecanvH-2*outer.margin + 2*sq1h) * Math.random());
					
					// A dead cell switches the paint to deadColor for its own dot; paint is reset
					// to cellColor after the dot.
					if (Math.random() < deadcell) {
						g2do.setPaint(deadColor);
						for (int ci = 0 ; ci < start.length; ci++) 
							if (outer.withinBlock(xcor,ycor,start[ci])) 
								dcnt[ci]++;
					} else {
						for (int ci = 0 ; ci < start.length; ci++) 
							if (outer.withinBlock(xcor,ycor,start[ci])) 
								cnt[ci]++;
					}
					
					// The dot is a 6 px circle centred on (xcor, ycor).
					g2do.fillOval(xcor-3,ycor-3, 6,6);
					g2do.setPaint(cellColor);
				}
				// Writes the tallies into the count fields and runs cal, so a training run fills
				// in results from inside paint.
				outer.setResults(cnt, dcnt);
			}

			g2d.drawImage(bimage, null, 0, 0);
		}

	}


	/**
	 * Both arrays must hold at least three entries, one per chosen block, in the same order as
	 * start.
	 */
	public void setResults (int[] count, int[] dcount) {
		jtf5.setText(""+count[0]);
		jtf6.setText(""+count[1]);
		jtf7.setText(""+count[2]);


		jtf8.setText(""+dcount[0]);
		jtf9.setText(""+dcount[1]);
		jtf10.setText(""+dcount[2]);
		
		cal();
	}


	// whether a cell drawn at (x, y) falls inside the given counting block
	public boolean withinBlock(int x, int y, int block) {
		// Shifting the half-open range left and up by 3 px keeps adjacent blocks disjoint, so a
		// cell counts in at most one. For block 5 at (145, 145), x = 142 counts and x = 242 does
		// not.
		int [] ul = upleftCorner(block);
		
		int sq1w = (ecanvW-2*margin)/12;
		
		if (x >= ul[0]-3 && x < ul[0] + 4*sq1w -3 && y >=ul[1]-3 && y < ul[1] + 4*sq1w-3) {
			return true;
		} else
			return false;
	}
	
	// upper left corner of counting block 1..9, numbered row by row
	public int[] upleftCorner(int block) {
		int[] ulcor = new int[2];
		
		int sq1w = (ecanvW-2*margin)/12;
		int sq1h = sq1w;

			// Blocks run row by row, three per row, each four squares apart: block 5 is (45+100,
			// 45+100) = (145, 145). A block of 10 or more leaves both entries 0.
			if (block < 4) {
				ulcor[0] = margin +  (block-1) * 4 *sq1w ;
				ulcor[1] = margin + 0*sq1h;
			}
			else if (block < 7) {
				ulcor[0] = margin +  (block-4) * 4 *sq1w ;
				ulcor[1] = margin + 4*sq1h;
			}
			else if (block < 10) {
				ulcor[0] = margin +  (block-7) * 4 *sq1w ;
				ulcor[1] = margin + 8*sq1h;
			}
		return ulcor;
	}


	public static void main(String[] args) {
		Hemocytometer hm = new Hemocytometer();
		Frame f = new Frame();

		// The window is closed by disposing the frame.
		f.addWindowListener(new WindowAdapter() { 
			public void windowClosing(WindowEvent e) {
				f.dispose();
			}
		});
		f.setTitle("Hemocytometer Calculator 1.2");
		f.add(hm, BorderLayout.CENTER);
		// init is called by hand because a plain Frame does not drive the applet life cycle.
		hm.init();

		f.setSize(appletW, appletH);
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the frame on the screen by halving the leftover width and height.
		f.setLocation((screenDim.width - f.getSize().width)/2, (screenDim.height - f.getSize().height)/2);		f.setVisible(true);

	}

}
