/*
 * Plots up to 256 recent samples from three channels as red, green and blue traces in a Swing
 * label. It also draws the autocorrelation of the green channel in dark gray, with a marker at its
 * lowest early lag. Samples arrive through either newValue overload, which writes at the shared
 * ring index pos and repaints; the parameter overload listens to ids 130 to 132, which the
 * constructor registers. A 200 ms Swing timer counts idle ticks, and five ticks after the last
 * id-130 value it rewinds pos and writes the buffers to an XML file. willDeleteObject stops the
 * timer and drops the three listeners.
 */
package galrefen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class CUiObjectTransient extends JLabel implements
		UiObject,ValueChangeListener,ActionListener{
	
	private boolean selected=false;
	private boolean edit_mode=false;
	private String path="";
	
	/**
	 * Ring buffers indexed by pos; paint draws each one after scaling it with normalisieren.
	 */
	private int [] werte1 = new int [256];
	private int [] werte2 = new int [256];
	private int [] werte3 = new int [256];
	/**
	 * Circular autocorrelation of the last buffer passed to do_akf, recomputed on every paint.
	 */
	private int [] akf = new int [256];
	/**
	 * Lag with the smallest autocorrelation among lags 0 to 63, drawn as the "fr:" marker.
	 */
	int akf_minimum=0;
	private int pos=0;
	int myId;
	
	private Timer timer;
	
	public CUiObjectTransient() {
		this.setOpaque(true);
		this.setBounds(10,10,100,100);
		this.setBackground(Color.white);
		
		this.setDoubleBuffered(true);
		
		// The shared counter gives each instance its own id, which addChangeListener and
		// removeChangeListener use to tell the listeners apart.
		myId=++ CUiObjectParameter.id_count;

		/*
		 * Parameter zu dem O beobachter hinzufügen
		 */
		{
			CParameter p=CParameter.getParameterFromId(130);
			if (p!=null)
				p.addChangeListener(this,myId);
		}
		{
			CParameter p=CParameter.getParameterFromId(131);
			if (p!=null)
				p.addChangeListener(this,myId);
		}
		{
			CParameter p=CParameter.getParameterFromId(132);
			if (p!=null)
				p.addChangeListener(this,myId);
		}
		
		//Timer erzeugen
		timer=new Timer(200,this);
		// Each 200 ms tick calls actionPerformed on the event thread, so five ticks make about one
		// second of idle time before saving.
		timer.start(); 
		
	}
	
	public int [] normalisieren (int [] x){
		int result [] = new int [x.length];
		
		// Starting max at 100 keeps small signals from being enlarged: with peak 50 a value of 50
		// becomes 950, while with peak 380 a value of 380 becomes 1900, the top of the ±1900
		// range.
		int max=100;
		for (int i=0;i<x.length;i++) {
			if (Math.abs(x[i])>max) {
				max=Math.abs(x[i]);
			}
		}
		
		for (int i=0;i<x.length;i++) {
			result [i]= x[i]*1900/max;
		}
		
		return result;
	}
	
	public void do_akf(int [] x){
		
		for (int i=0;i<256;i++) akf[i]= 0;
		
		for (int i=0;i<256;i++) {
			int sum=0;
			
			for (int j=0;j<256;j++) {
				// Lag i pairs sample j with sample (i+j) mod 256, so the series wraps around; each
				// product is divided by 200 with integer division before summing, so products
				// below 200 in size add nothing.
				sum += (x[j]*x[(i+j) % 256])/200;
			}
			akf[i]=sum;
		}
		
		// Only the first 64 lags are searched; if none is below 100000, the index from the
		// previous call remains.
		int min=100000;
		
		for (int i=0;i<256/4;i++) {
			if (akf[i] <min ) {
				akf_minimum=i;
				min=akf[i];	
			}
		}
	}
	
	public void paint (Graphics g) {
		super.paint(g);
		Dimension d=this.getSize();
		
		//Balken malen:
		for (int i=0;i<werte1.length;i+=20){
			g.setColor(Color.decode("#F8F8F8"));
			// Light bands every 20 samples, each 10 samples wide, form the background grid.
			g.fillRect(d.width*i/256, 0, d.width*10/256, d.height);
		}
		
		
		int r [] = normalisieren (werte1);
		int y=r[0];
		int y1=y;
		
		for (int i=0;i<r.length;i++) {
			g.setColor(Color.red);
			y1=r[i];
			// Scaled values in ±1900 map to ±0.475 of the height around the middle: height 400 and
			// value 1900 give y = 200 - 190 = 10.
			g.drawLine(d.width*i/256, d.height/2-y*d.height/4000, d.width*(i+1)/256, d.height/2-y1*d.height/4000);
			y=y1;
		}
		
		r = normalisieren(werte2);
		y=r[0];
		y1=y;
		
		for (int i=0;i<r.length;i++) {
			g.setColor(Color.green);
			y1=r[i];
			g.drawLine(d.width*i/256, d.height/2-y*d.height/4000, d.width*(i+1)/256, d.height/2-y1*d.height/4000);
			y=y1;
		}
		
		r =normalisieren(werte3);
		y=r[0];
		y1=y;
		
		for (int i=0;i<r.length;i++) {
			g.setColor(Color.blue);
			y1=r[i];
			g.drawLine(d.width*i/256, d.height/2-y*d.height/4000, d.width*(i+1)/256, d.height/2-y1*d.height/4000);
			y=y1;
		}
		
		// The autocorrelation uses the green buffer, and only its first 128 lags are drawn.
		do_akf(werte2);
		
		r=normalisieren(akf);
		y=r[0];
		y1=y;
		
		for (int i=0;i<r.length/2;i++) {
			g.setColor(Color.darkGray);
			y1=r[i];
			g.drawLine(d.width*i/256, d.height/2-y*d.height/4000, d.width*(i+1)/256, d.height/2-y1*d.height/4000);
			y=y1;
		}
		
		//Linie für 0 malen
		g.setColor(Color.lightGray);
		g.drawLine(0,d.height/2,d.width-1,d.height/2);
		
		g.setColor(Color.darkGray);
		g.drawRect(0,0,d.width-1,d.height-1);
		
		//Frequenz darstellen:
		g.setColor(Color.lightGray);
		// The marker runs from lag+1 at the top to lag at the bottom, so it leans slightly.
		g.drawLine(d.width*(akf_minimum+1)/256,0,d.width*akf_minimum/256,d.height);
		g.drawString("fr:"+akf_minimum,(d.width*akf_minimum/256)+5,10);
		
		if (edit_mode){
		
			if (selected) g.setColor(Color.blue);
			else
				g.setColor(Color.gray);
			
			g.drawRect(0,0,d.width-1,d.height-1);
			// In edit mode the frame turns blue when selected, and a 30 by 15 block marks the
			// bottom-right corner.
			g.fillRect(d.width-30,d.height-15,30,15);
		}
		
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	public void setEditMode(boolean edit_mode) {
		this.edit_mode=edit_mode;
		repaint();
	}

	

	

	public IXMLElement getXML() {
		IXMLElement XMLUi = new XMLElement("UI_OBJECT");
		XMLUi.setAttribute("Type", "Transient");
		
		IXMLElement XMLPosition = new XMLElement("POSITION");
		XMLPosition.setAttribute("x","" + this.getBounds().x);
		XMLPosition.setAttribute("y", "" + this.getBounds().y);
		XMLPosition.setAttribute("Width","" + this.getBounds().width);
		XMLPosition.setAttribute("Height","" + this.getBounds().height);
		
		IXMLElement XMLColor = new XMLElement("COLOR");
		// getRGB returns ARGB, so an opaque colour gives eight hex digits and substring(2) drops
		// the alpha pair: white gives "ffffffff" and is stored as "#ffffff", which Color.decode
		// reads back in setXML.
		XMLColor.setAttribute("rgb","#" + Integer.toHexString(( this.getBackground().getRGB())).substring(2));
		XMLColor.setAttribute("f_rgb","#" + Integer.toHexString(( this.getForeground().getRGB())).substring(2));
		XMLUi.addChild(XMLColor);
		
		/*
		 * Hier koennen die Daten ein beliebiges XML element sein. 
		 */
		IXMLElement XMLSettings = new XMLElement("SETTINGS");
		XMLUi.addChild(XMLSettings);
		
		XMLUi.addChild(XMLPosition);
		return XMLUi;
	}

	public void setXML(IXMLElement xml) {
		try {
			IXMLElement XMLPosition = xml.getFirstChildNamed("POSITION");
			
			// Each section has its own try, so a missing or malformed POSITION, COLOR or SETTINGS
			// child is skipped without undoing the others; missing position attributes fall back
			// to 0, 0, 100, 100.
			this.setBounds(
					XMLPosition.getAttribute("x", 0),
					XMLPosition.getAttribute("y", 0),
					XMLPosition.getAttribute("Width", 100),
					XMLPosition.getAttribute("Height", 100));
			
		}catch (Exception ex ){}
		
		try {
			IXMLElement XMLColor = xml.getFirstChildNamed("COLOR");
			if (XMLColor.hasAttribute("rgb"))
				this.setBackground(Color.decode(XMLColor.getAttribute("rgb")));
			
			if (XMLColor.hasAttribute("f_rgb"))
				this.setForeground(Color.decode(XMLColor.getAttribute("f_rgb")));
			
		}catch (Exception ex ){}
		
		try {
			IXMLElement XMLSettings = xml.getFirstChildNamed("SETTINGS");
			
			/*
			  Hier kann ein beliebeges 
			 * XMLelement ausgelesen werden 
			 * 
			 */

		}catch (Exception ex ){}
	}

	

	public void newValue(int value) {
		// Fills all three buffers from one value, scaled by 1, 2 and -3, then advances pos around
		// the 256-slot ring.
		werte1[pos]=value;
		werte2[pos]=value*2;
		werte3[pos]=-value*3;
		repaint();
		
		pos++;
		pos%=werte1.length;
	}

	

	

	

	

	public void callParameterEditor() {
		
	}


	

	

	public void willDeleteObject() {
		// Stopping the timer ends the idle saves; the loop covers the same ids 130 to 132 that the
		// constructor registers.
		timer.stop();
		for (int id=130;id<=132;id++) {
			CParameter p=CParameter.getParameterFromId(id);
			if (p!=null)
				p.removeChangeListener(myId);
		}
	}

	

	

	public void callUiEditor() {
		// The dialog's owner is the root pane's parent cast to JFrame; the dialog opens 100 px
		// right of and 30 px above the component's screen position.
		CUiObjectEinstellungenDialog dlg = new CUiObjectEinstellungenDialog((JFrame)this.getRootPane().getParent(),
				this);
		
		Point p=getLocationOnScreen();
		dlg.setLocation(p.x+100,p.y-30);
		dlg.show();
	}

	

	public String getUiImage() {
		return path;
	}

	public void setUiImage(String path) {
		this.path=path;
		// The label shows the image loaded from this path as its icon, and getUiImage returns the
		// path string.
		this.setIcon(new ImageIcon (path));
		
		repaint();
	}
	int idle=10;

	public void newValue(CAdjustment adjustment) {
		
		switch (adjustment.getParameter()) {
		case 130:
			// The first id-130 value after at least five idle ticks clears all buffers, so a new
			// recording starts empty; idle begins at 10, so the very first value also clears them.
			if (idle>=5) {
				
				for (int i=0;i<256;i++) {
					werte1[i]= 0;
					werte2[i]= 0;
					werte3[i]= 0;
				}
			}
			idle=0;
			
			werte1[pos]=adjustment.getValue();
			
			break;
		case 131:
			werte2[pos]=adjustment.getValue();
			
			break;
		// Only id 132 advances pos, so a 130, 131, 132 sequence fills one column of all three
		// buffers.
		case 132:
			werte3[pos]=adjustment.getValue();
			pos++;
			break;
		default:
		}
		
		
		repaint();
		
		
		// pos wraps here after the repaint: 255 + 1 becomes 0.
		pos%=werte1.length;
	}
	
	public void save () {
		IXMLElement XMLSave = new XMLElement("DATA");
		
		for (int i=0;i<256;i++) {
			IXMLElement XMLRow = new XMLElement("ROW");
			XMLRow.setAttribute("Rc",""+werte1[i]);
			XMLRow.setAttribute("Gyro",""+werte2[i]);
			XMLRow.setAttribute("Result",""+werte3[i]);
			
			XMLSave.addChild(XMLRow);
		}
		try {
			// The file name holds the current time in milliseconds, under the relative transient
			// directory; a write failure is only printed.
			CXMLHelper.saveXML(new File ("transient/tr_"+new Date().getTime()+".xml"),XMLSave);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent actionEvent) {
		idle++;
		// Saving happens only when idle equals exactly 5, so once per quiet period, and it resets
		// pos so the next recording starts at slot 0.
		if (idle==5){
			pos=0;
			System.out.println("Save Graph");
			save();
		}
		
	}
	
}
