/*
 * Runs a Swing window where the user picks a counting mode and five decreasing percentage
 * thresholds, then opens a JPEG to analyse. The constructor builds the frame. actionPerformed then
 * does one of three things: it updates mark_version, it validates the thresholds into cond, or on
 * Open it reads the photo and a diagram image and calls ImProc. ImProc uses pixels() to convert
 * each non-dark pixel to (x,y) chromaticity, count it into hue regions and shade its bin on the
 * diagram. It then writes a .txt of counts and a -Plot.png. cond and mark_version are read only
 * when ImProc runs, so they must be set before Open.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

/**
 * The panel itself is never shown; it serves only as the parent component of the open dialog,
 * while every visible widget is added to frame.
 */
public class luminex extends JPanel implements ActionListener{
	
//frame	
 private JFrame frame;
 
 private JPanel panel_rdo;
 private JPanel panel_cond;
 
 private JRadioButton rdo_count, rdo_ratio;
 private ButtonGroup group;
 private JLabel lbl_main;
 private JLabel lbl_rdo;
 private JLabel lbl_cond;
 private JLabel[] lbl_color;
 private JFormattedTextField[] text_cond;
 private JButton btn_ref;
 
 
 private JMenuBar bar;
 private JMenu 		menu_file;
 private JMenuItem	mi_open, mi_exit;

 
 
 /**
  * img is the photo being analysed; img2 is the diagram that ImProc draws onto and saves as PNG.
  */
 private BufferedImage img,img2; 
 
 private Graphics rectg;
 
 private GridBagLayout layout;
 private GridBagConstraints gbc;
 String ifname;
 String basePath;
 
 private static final String line_sep = System.getProperty("line.separator");
 
 //条件
 String[] str_cond;
 /**
  * Selects the divisor in ImProc: 0 divides by every pixel in the image, 1 divides by the non-dark
  * pixels only.
  */
 int mark_version=0;
 /**
  * Index 0 (Black) holds the highest percentage and index 4 (White) the lowest; the Set handler
  * accepts only strictly decreasing values, and ImProc divides each by 100 before comparing.
  */
 double[] cond;//閾値パーセント
 double[] ratio_cond;
 
public static void main(String[] args) {
	new luminex();
}

//コンストラクタ

public luminex(){
	
	cond=new double[]{0.1,0.01,0.005,0.001,0.0001};	 
	str_cond=new String[]{"Black","Dark Gray","Gray","Light Gray","White"};
	lbl_color=new JLabel[5];
	text_cond =new JFormattedTextField[5];
		
	DecimalFormat df = new DecimalFormat("##.########");
	df.setMaximumIntegerDigits(2);


	//ボーダー指定
	BevelBorder border = new BevelBorder(BevelBorder.RAISED);

	 layout  = new GridBagLayout();
	 gbc = new GridBagConstraints();
	 frame = new JFrame("LumineX２");
	 frame.setLayout(layout);
	 
	//メニューバー
	 bar = new JMenuBar();
	 	menu_file = new JMenu("File");
	 	mi_open = new JMenuItem("Open");
	 	mi_open.addActionListener(this);
	 	menu_file.add(mi_open);
	 	mi_exit = new JMenuItem("Exit");
	 	mi_exit.addActionListener(this);
	 	menu_file.add(mi_exit);	
	 bar.add(menu_file);
	 frame.setJMenuBar(bar);
	 
		
		//初め
		lbl_main  = new JLabel("Please find appropreate setting for your sample.");
		lbl_main.setPreferredSize(new Dimension(480,60));
		gbc.gridx=0;
         gbc.gridy=0;
        gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		layout.setConstraints(lbl_main, gbc);
		frame.add(lbl_main);
		 
	 //ラジオ
		panel_rdo = new JPanel();
		panel_rdo.setPreferredSize(new Dimension(480,100));
		panel_rdo.setBorder(border);
		// The frame and both panels share one GridBagLayout and one gbc, so fields such as
		// gridwidth and anchor carry over between adds unless they are reassigned.
		panel_rdo.setLayout(layout);
		
		lbl_rdo  = new JLabel("<html>・Choose the method from following two types. <br> For the BP included-type, all image pixels are used.<br>For the BP excluded-type, all pixels apart from the black pixels are used.</html>");
		gbc.gridx=0;
		gbc.gridy=0;
		// Spanning two columns lets the explanation sit above both radio buttons; gridwidth is set
		// back to 1 before the buttons are placed.
		gbc.gridwidth=2;
		gbc.anchor=GridBagConstraints.WEST;
		layout.setConstraints(lbl_rdo, gbc);
		panel_rdo.add(lbl_rdo);

         rdo_count=new JRadioButton("BP included-type",true);
		rdo_count.addActionListener(this);
		 gbc.gridx=0;
		  gbc.gridy=1;
		 gbc.gridwidth=1;
	      gbc.anchor=GridBagConstraints.CENTER;		
		layout.setConstraints(rdo_count, gbc);
		panel_rdo.add(rdo_count);
		

 		rdo_ratio = new JRadioButton("BP excluded-type");
		rdo_ratio.addActionListener(this);
		 gbc.gridx=1;
		  gbc.gridy=1;
		layout.setConstraints(rdo_ratio, gbc);
		panel_rdo.add(rdo_ratio);
		
		
  		group   = new ButtonGroup();
  		group.add(rdo_count);
  		group.add(rdo_ratio);

		// These coordinates place the panel on the frame's grid, at row 1 below lbl_main.
		gbc.gridx=0;
		gbc.gridy=1;		
		layout.setConstraints(panel_rdo, gbc );
		frame.add(panel_rdo);
		
		
//割合指定		
		panel_cond = new JPanel();
		panel_cond.setPreferredSize(new Dimension(480,80));
		panel_cond.setBorder(border);
		panel_cond.setLayout(layout);
		
		lbl_cond  = new JLabel("・Set the threshold value for each level. The unit is %.");
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.gridwidth=5;
	      gbc.anchor=GridBagConstraints.WEST;		
		layout.setConstraints(lbl_cond, gbc);
		panel_cond.add(lbl_cond);
		 
         gbc.anchor=GridBagConstraints.CENTER;	
		
		// Column i holds level i, with its name in row 1 and its editable percentage in row 2; the
		// Set button takes column 5.
		for(int i=0;i<5;i++){
			lbl_color[i] = new JLabel(str_cond[i]);
			
			 text_cond[i] = new JFormattedTextField(df);
			 text_cond[i].setValue(cond[i]);
			 text_cond[i].setPreferredSize(new Dimension(80,30));
			
			gbc.gridx=i;
			gbc.gridy=1;
			gbc.gridwidth=1;
			layout.setConstraints(lbl_color[i], gbc);
			panel_cond.add(lbl_color[i]);

			gbc.gridx=i;
			gbc.gridy=2;
			layout.setConstraints( text_cond[i], gbc);
			panel_cond.add(text_cond[i]);
		}

		btn_ref=new JButton("Set");
		btn_ref.addActionListener(this);
		gbc.gridx=5;
		gbc.gridy=2;
		layout.setConstraints(btn_ref, gbc);
		panel_cond.add(btn_ref);
		
		gbc.gridx=0;
		gbc.gridy=2;		
		layout.setConstraints(panel_cond, gbc );
		frame.add(panel_cond);
		
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(500,290);
		frame.setResizable(false);
		frame.setVisible(true);

	}


@Override
public void actionPerformed(ActionEvent ae) {

	double[] tem = new double[5];
	
	// A radio click changes only the mode; nothing is recomputed until the next image is opened.
	if(ae.getSource()==rdo_count) mark_version=0;
	if(ae.getSource()==rdo_ratio) mark_version=1;
	  
	if(ae.getSource()==btn_ref){		
	 	
		
		for(int i=0;i<5;i++){
			tem[i]=Double.parseDouble(text_cond[i].getText());
		}
	 	// Only a strictly decreasing sequence such as 0.1, 0.01, 0.005, 0.001, 0.0001 is copied
	 	// into cond; any equal or rising pair leaves cond unchanged.
	 	if(tem[0]>tem[1]&&tem[1]>tem[2]&&tem[2]>tem[3]&&tem[3]>tem[4]){
	 		for(int i=0;i<5;i++){
	 			cond[i]=tem[i];
	 		}
	 	 
			lbl_main.setText("<html>Setting the threshold was finished.<br>Open the image data through the pulldown menu 「File」.</html>");	 	 
	 }else lbl_main.setText("Input value was unappropreate. Set the threshold value again.");

	}		
	
		
		// ファイル選択
	 if(ae.getSource()==mi_open){
		 JFileChooser chooser = new JFileChooser();
		 
	 	chooser.setCurrentDirectory(new File("."));
	 	 ExtensionFileFilter filter = new ExtensionFileFilter();
	 	 
	 	 filter.addExtension("jpg");
	 	 filter.addExtension("jpeg");
	 	 filter.setDescription("jpg,jpeg");
	 	 chooser.setFileFilter(filter);
	 
	 	 int r = chooser.showOpenDialog(this);
	 	 if (r == JFileChooser.APPROVE_OPTION) {
	 	  ifname = chooser.getSelectedFile().getPath();
			try{
	 	
				File file = new File(ifname);
	 		 	img  = ImageIO.read(file);
			
	 		 	// The diagram is reloaded on every Open, so each plot starts from an unmarked copy
	 		 	// read relative to the working directory.
	 		 	img2=ImageIO.read(new File("./grh/CIE1931.jpg"));

            	ImProc();
			
	 			}catch(Exception e){
	 				System.out.println("Error in opening image file");
	 				e.printStackTrace();
	 			}
	 	 } 
	  }

	  if(ae.getSource()==mi_exit){
		  System.exit(0);
	  }					

}
	
 /**
  * Directories are accepted so the user can navigate; other files pass only if their lowercased
  * name ends with a registered extension.
  */
 class ExtensionFileFilter extends FileFilter{
	  private String  description ="";
	  private ArrayList  extensions = new ArrayList();

	  public void addExtension(String extension) {
	   // Adding the leading dot means a name such as "photoxjpg" does not match ".jpg".
	   if(!extension.startsWith(".")) extension = "."+extension;
	   extensions.add(extension.toLowerCase());
	  }

	  public void setDescription(String aDescription) {
	   description = aDescription;
	  }

	  public String getDescription() {
	   return description;
	  }

	  public boolean accept(File file) {
	   if(file.isDirectory()) return true;

	   String name = file.getName().toLowerCase();
	   for(int i = 0; i<extensions.size(); i++)
	    if(name.endsWith( (String) (extensions.get(i)))) return true;

	   return false;
	  }

}
	
	void ImProc(){
		
		int[] p = pixels(img);
		
		double[] x=new double[p.length];
		double[] y=new double[p.length];
		
		int[] xp=new int[p.length];
		int[] yp=new int[p.length];

		double R=0,G=0,B=0;
		
		int pcn=0,cn=0;
		int cr=0,cy=0,cg=0,cb=0,cx=0;
		int sum=0;
		
		// Marks later pixels already counted as duplicates of an earlier one in the same plot bin.
		boolean[] checked=new boolean[p.length];

		
		rectg=img2.createGraphics();
			
		lbl_main.setText("Analyzing・・・");
		
			for(int k=0;k<p.length;k++){
			//RGB
			Color c=new Color(p[k]);
			R=c.getRed();
			G=c.getGreen();
			B=c.getBlue();
			//暗い画素は除外
			if(R+G+B>=30){
				//sRGB->XYZ

	        	double X,Y,Z1;
				
				X=2.7689*R+1.7517*G+1.1302*B;
				Y=1*R+4.5907*G+0.0601*B;
				Z1=0.0565*G+5.5943*B;
				
				// Every coefficient is non-negative and the channel sum is at least 30, so X+Y+Z1
				// is positive.
				x[cn]=X/(X+Y+Z1);
				y[cn]=Y/(X+Y+Z1);
				
				 // Coordinates are quantised into 0.008-wide steps of 9.856 px; for x=0.3127,
				 // 0.3127/0.008 truncates to 39, giving 104+384.384, which truncates to 488. y is
				 // mapped downward from 1147.
				 xp[cn]=(int)(104+9.856*(int)(x[cn]/0.008));
	             yp[cn]=(int)(1147-9.856*(int)(y[cn]/0.008)); 	

	            cn++;
			 	}
			
			}
		//limit of RYGB
		for(int m=0;m<cn;m++){
		// Each kept pixel lands in exactly one counter (cx takes those matching no region), so sum
		// equals cn.
		if(y[m]>=-1.928*x[m]+0.930&&y[m]<0.734*x[m]+0.085) {cr++;}
			else if(y[m]>=0.734*x[m]+0.085&&y[m]<2.579*x[m]-0.498){cy++;}
			else if(y[m]>=2.579*x[m]-0.498&&y[m]>-0.337*x[m]+0.419){cg++;}
			else if(y[m]<=-0.337*x[m]+0.419&&y[m]>=3.823*x[m]-0.865){cb++;}
			else{cx++;}
			}
		
			sum=cr+cy+cg+cb+cx;
			
			int denom=(mark_version==0?p.length:cn);
			
			//chack
			Arrays.fill(checked, false);
			
			 // pcn counts later pixels sharing this bin that are not yet marked, excluding the
			 // pixel itself: with three pixels in one bin, the first gets pcn 2, and the other two
			 // are marked and keep pcn 0.
			 for(int cnt=0;cnt<cn;cnt++){
			 	if(checked[cnt]!=true){
			 		for(int cnt2=cnt+1;cnt2<cn;cnt2++){
			 			
			 			if(xp[cnt]==xp[cnt2]&&yp[cnt]==yp[cnt2]){
			 				if(checked[cnt2]!=true){
			 					pcn++;checked[cnt2]=true;
			 				}
			 			}
			 		}					
			 	}			
			
				// With denom 100000 and pcn 150, the ratio is 0.0015, which meets the default
				// 0.1/100=0.001, so the bin gets a black 10x10 square; ratios below cond[4]/100
				// draw nothing.
				if((double)pcn/denom>=cond[0]/100) {
					rectg.setColor(Color.black);
					rectg.fillRect(xp[cnt],yp[cnt],10,10);		
					rectg.setColor(Color.black);
					rectg.drawRect(xp[cnt],yp[cnt],10,10);}
				else if((double)pcn/denom>=cond[1]/100){
					rectg.setColor(Color.darkGray);		
					rectg.fillRect(xp[cnt],yp[cnt],10,10);
					rectg.setColor(Color.black);
					rectg.drawRect(xp[cnt],yp[cnt],10,10);}		
				else if((double)pcn/denom>=cond[2]/100){
					rectg.setColor(Color.gray);		
					rectg.fillRect(xp[cnt],yp[cnt],10,10);
					rectg.setColor(Color.black);
					rectg.drawRect(xp[cnt],yp[cnt],10,10);}		
				else if((double)pcn/denom>=cond[3]/100){
					rectg.setColor(Color.lightGray);		
					rectg.fillRect(xp[cnt],yp[cnt],10,10);
					rectg.setColor(Color.black);
					rectg.drawRect(xp[cnt],yp[cnt],10,10);}		
				else if((double)pcn/denom>=cond[4]/100){
					rectg.setColor(Color.white);		
					rectg.fillRect(xp[cnt],yp[cnt],10,10);
					rectg.setColor(Color.black);
					rectg.drawRect(xp[cnt],yp[cnt],10,10);}
				
				// The counter is reset so the next pixel starts its own tally.
				pcn=0;
			}
			 
			 try {
			     // Drops the text after the last dot: for "/a/b.c.jpg" the last piece "jpg" gives
			     // ei=4, leaving "/a/b.c" as basePath.
			     String strAry[] = ifname.split("\\.");
			 	
			 	 int ei=strAry[strAry.length-1].length()+1;
			 	basePath=ifname.substring(0,ifname.length()-ei);
			 	
			 	//txtファイルの出力
		    	FileWriter fw = new FileWriter(basePath+".txt");
			 	fw.write("R,Y,G,B,gap,sum"+line_sep);
			 	// Writes a header, one row of region counts with their total, then basePath on a
			 	// final line with no separator after it.
			 	fw.write(cr+","+cy+","+cg+","+cb+","+cx+","+sum+line_sep+basePath);
			 	
			 	lbl_main.setText("<html>Aanalyzing"+ifname+" is finished.<br>For next analysis, restart this application.</html>");
			 	fw.close();
			 	
			 } catch(IOException e) {
			 	System.out.println("Error");
			 	String message = e.getMessage();
			 	System.out.println(message);
			 }
			 	
			
			 	
			 	 try {
			 			// The plot is saved beside the source image as basePath-Plot.png; write
			 			// errors are ignored.
			 			ImageIO.write(img2, "png", new File(basePath+"-Plot.png"));
			 		} catch (IOException e) {
			 		}
			 	
	}



	/**
	 * Returns the image's pixels as default-RGB ints in row-major order with scan width w, or null
	 * if the grab is interrupted.
	 */
	static int[] pixels(BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] pixels = new int[w * h];
		try {
			PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, 
								pixels, 0, w);
			pg.grabPixels();
			return pixels;
		} catch (InterruptedException e) {
			return null;
		}


}



}
