/*
 * Runs the trial and unlock flow shown before a game starts: setState switches a byte state and
 * rewrites the on-screen message and its two soft commands, commandAction reacts to those
 * commands, and paint draws either the logo and ad splash screens (states 7 to 9) or a wrapped
 * text page with a three-way menu. One run method serves four threads told apart by identity:
 * repaintThread ticks timers and redraws every 100 ms, actionThread fetches server settings or
 * sends SMS, checkThread reports order status and verifyThread registers the player. All of them
 * share store, whose useCount is the number of plays left and is -1 for unlimited use, and they
 * hand control back by setting nextAction before calling midlet.handleGameState.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UnlockCanvas extends Canvas implements CommandListener, Runnable{
	/**
	 * State codes held in state; TRIAL_FREE_PLAY+1 and +2 equal TRIAL_FAIL_OPEN and TRIAL_LOADING,
	 * and setState, paint and run address the ad screens by those sums.
	 */
	final static byte TRIAL_START	=0;
	final static byte TRIAL_SUB_FAIL	=1;
	final static byte TRIAL_CHECK_FAIL	=2;
	final static byte TRIAL_FULL_SUC	=4;
	final static byte TRIAL_CHECKING	=5;
	final static byte TRIAL_FREE_USER	=6;
	final static byte TRIAL_FREE_PLAY	=7;
	final static byte TRIAL_FAIL_OPEN	=8;
	final static byte TRIAL_LOADING		=9;
	final static byte TRIAL_SUB			=10;
	final static byte TRIAL_SUB_SUC		=11;
	final static byte TRIAL_AD_WEB		=12;
	final static byte TRIAL_AD_INFO=13;
	
	public byte		state=0;
	public byte	nextAction=0;
	private String message="";
	public String serviceCode="";
	public String channelCode="";
	public String productId="";
	public boolean testMode=true;
	/**
	 * Set from field 0 of the server config; 0 makes the action thread grant play at once through
	 * TRIAL_FULL_SUC.
	 */
	private int		freeMode=1;
	/**
	 * Plays added per purchased pack in TRIAL_FULL_SUC; -1 there makes useCount unlimited.
	 */
	private int		smsPerPack=6;
	/**
	 * Number of purchases after which use becomes unlimited; the constructor and the server config
	 * override this default.
	 */
	private int		maxTrial=3;
	/**
	 * Vertical text offset in pixels, reset to 1 on every state change; the up and down keys move
	 * it by 10.
	 */
	private int		scrollY=1;
	private String	helpText="";
	/**
	 * orderInfo and accessCode are the two arguments handed to ServerClient.sendSms; orderInfo
	 * starts as the product, service and channel codes joined by commas.
	 */
	public String orderInfo,accessCode;
	
	public String 	deviceModel="Nokia7610";
	public Font			font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public int 			lineHeight=font.getHeight();
	
	public Image			logoImage,adImage;
	public Image[]			frames=new Image[3];
	/**
	 * Countdown in repaint ticks of about 100 ms, so the 30 set for the ad screen lasts about
	 * three seconds.
	 */
	public int		adTimer=0;
	public int		adLoadCount=0;
	public int		serverStatus=0; /* -1 when the server reply is invalid */
	
	/**
	 * Menu choice on the start screen: 0 free play via an ad, 1 permanent unlock, 2 a pack of
	 * plays per SMS; it also picks which job actionThread does.
	 */
	public int		selectedOption=0;

	public Command primaryCommand, secondaryCommand;
	
	public int		pricePerSms=2;
	public String gameUrl="";
	/**
	 * Plays granted for viewing the ad, added to useCount each time TRIAL_AD_WEB is entered.
	 */
	public int		bonusCount=0;
	
	public ShopScreen shopScreen;

	/**
	 * When true, actionThread first fetches the full server config instead of performing
	 * selectedOption's action; set once the splash screens end and cleared after a successful
	 * fetch.
	 */
	private boolean		pendingRegister=false;
	/**
	 * Loop condition of the repaint thread; stopRunning clears it and the thread ends after its
	 * current tick.
	 */
	public boolean		running=true;

	public Thread	actionThread,repaintThread,checkThread,verifyThread;

    public GameState store;
    
	public side midlet;
	
	/**
	 * Stores the codes used by every server request and sets local defaults for the purchase
	 * terms, which a later config fetch replaces. Leaving full-screen mode off at the end lets the
	 * soft commands show.
	 */
	public UnlockCanvas(side midlet,final int mode,final String serviceCode,final String channelCode,final String productId,final boolean testMode) {
		super();
		this.midlet=midlet;
		this.serviceCode=serviceCode;
		this.channelCode=channelCode;
		this.productId=productId;
		this.testMode=testMode;
		
		setFullScreenMode(true);
		
		store=new GameState();

		setCommandListener(this);
		
		pendingRegister=false;
		freeMode=1;
		orderInfo="YX PACKNL,"+this.productId+","+this.serviceCode+","+this.channelCode;
		accessCode="558899";
		smsPerPack=3;
		maxTrial=3;
		helpText="详情询：010-00000000-000";
		pricePerSms=2;
		setFullScreenMode(false);
	}
	
	/**
	 * run recognises this thread by comparing the current thread with repaintThread, so the field
	 * is assigned before start.
	 */
	public final void startRepaint(){
		repaintThread=new Thread(this);
		repaintThread.start();
	}
	
	public final void stopRunning(){
		running=false;
	}

	/* 0.start, 1.request fail, 2.connect fail, 4.full success, 5.checking, 6.free user, 7.logo, 8.ad image, 10.registering, 11.register success, 12.ad bonus, 13.ad web page */
	public final void	setState(final byte s){
		state=s;
		scrollY=1;
		switch(state){
		case TRIAL_START:
			message=helpText;
			setCommands("确认","退出");
			break;
		case TRIAL_SUB_FAIL:
			message="网络服务器翻忙，获取使用次数没有成功，请稍候再试";
			setCommands("重试","返回");
			break;
		case TRIAL_CHECK_FAIL:
			message="网络连接失败，网络配置不正确，请配置使用cmwap连接网络";
			setCommands("重试","返回");
			break;
			
		case TRIAL_FULL_SUC:
			if(smsPerPack==-1) store.useCount=-1;
			else {
				// Example with smsPerPack 3 and maxTrial 3: the first two packs give useCount 3
				// then 6 with purchasedCount 1 then 2; the third sees 2+1>=3 and sets -1,
				// unlimited use.
				store.useCount=(maxTrial>-1 && store.purchasedCount+1>=maxTrial)?-1:(store.useCount+smsPerPack);
				store.purchasedCount++;
			}
			store.save();
			message="您已成功获取使用次数，选择“确定”继续游戏";
			// The count is appended only while positive, so unlimited use (-1) shows no number.
			message+=store.useCount>0?("此游戏可继续使用"+store.useCount+"次"):"";
			setCommands("确定","");
			break;
		case TRIAL_CHECKING:
			// Restarting tick makes the dot animation drawn by paint begin with no dots.
			tick=0;
			message=pendingRegister?"正在从服务器读取信息，如果出现提示“是否连接网络”请选择“是”。 请稍候":(selectedOption==0?"正在获取您拥有的使用次数，如果出现提示“是否连接网络”请选择“是”。 请稍候":"正在发送短信，兑换使用次数，如果出现提示“是否允许发送”请选择“是”， 请等候");
			setCommands("","");
			break;
		case TRIAL_FREE_USER:
			// Positive counts spend one play and go to the game with nextAction 1; negative
			// (unlimited) counts go with nextAction 3 without spending; only zero stays here and
			// offers the options, labelled by whether the ad was already watched.
			if(store.useCount!=0){
				if(store.useCount>0){
					store.useCount--;
					store.save();
					nextAction=1;
					this.midlet.handleGameState();
				}else{
					nextAction=3;
					this.midlet.handleGameState();
				}
			}else{
				message=store.adWatched?"想要继续免费使用此游戏，请选择“下一步”":"此游戏的免费使用次数已用完，请选择“确认”了解继续使用的方法；如果登记您的个人信息可额外获得5次免费使用次数，请点击登记。";
				setCommands(store.adWatched?"下一步":"确认",store.adWatched?"退出":"登记");
			}
			setFullScreenMode(false);
			break;
		// Ad screen: the animation frames are dropped and garbage collected before ad.png loads,
		// and a load failure is only printed. The repaint thread then counts adTimer down from 30
		// and moves on to TRIAL_FREE_USER.
		case TRIAL_FREE_PLAY+1:
			adLoadCount=0;
			try{
				for(int i=0;i<3;i++) frames[i]=null;
				System.gc();
				adImage=Image.createImage("/ad.png");
			}catch(Exception e){
				e.printStackTrace();
			}
			adTimer=30;
			break;
		case TRIAL_SUB:
			// The nested call leaves state at TRIAL_CHECKING with its blank commands; only the
			// message is replaced before verifyThread runs the registration in run.
			setState(TRIAL_CHECKING);
			message="正在发送信息，如果出现提示“是否连接网络”请选择“是”， 请等候";
			verifyThread=new Thread(this);
			verifyThread.start();
			break;
		case TRIAL_SUB_SUC:
			store.adWatched=true;
			store.save();
			message="信息登记成功，现在有"+store.useCount+"次使用次数，按确定后您可开始玩游戏";
			setCommands("确定","");
			break;
		case TRIAL_AD_WEB:
			// Entering this state again adds bonusCount again; a total of zero offers retry or
			// exit instead of continuing.
			store.useCount+=bonusCount;
			store.save();
			if(store.useCount==0){
				message="您浏览广告获赠的次数还未有效，可能是网络延时的原因，您可以选择“重试”，或“退出”，稍后再试";
				setCommands("重试","退出");
			}else{
				message="您浏览广告获赠的使用次数已生效，该游戏还可以使用"+store.useCount+"次，选择“确定”继续游戏";
				setCommands("确定","");
			}
			break;
		case TRIAL_AD_INFO:
			message="如果您已经浏览过广告，请点击下一步获得您所拥有的使用次数。";
			setCommands("下一步","返回");
			break;
		}
	}
	
	/**
	 * A null or empty label leaves that command off, so setCommands("","") shows no commands while
	 * a request runs.
	 */
	private void 	setCommands(final String com1,final String com2){
		clearCommands();
		if(com1!=null && com1!=""){
			primaryCommand=new Command(com1, Command.OK, 1);
	        addCommand(primaryCommand);
		}
		if(com2!=null && com2!=""){
			secondaryCommand=new Command(com2, Command.CANCEL, 2);
		    addCommand(secondaryCommand);
		}
	}
	private void	clearCommands(){
		if(primaryCommand!=null) removeCommand(primaryCommand);primaryCommand=null;
		if(secondaryCommand!=null) removeCommand(secondaryCommand);secondaryCommand=null;
	}
	public final void  keyPressed(final int keyCode) {
		if (state==TRIAL_START){
			// On the start screen left and right cycle selectedOption through 0 to 2; adding 2
			// modulo 3 steps back, so 0 goes to 2. Nothing repaints here, as the repaint thread
			// redraws every 100 ms.
			if(keyCode=='4'||getGameAction(keyCode)==LEFT){
				selectedOption=(selectedOption+2)%3;
				scrollY=1;
			}else if(keyCode=='6'||getGameAction(keyCode)==RIGHT){
				selectedOption=(selectedOption+1)%3;
				scrollY=1;
			}else if(keyCode=='2'||getGameAction(keyCode)==UP){
				// Up raises scrollY so text moves down and down moves it up, with no bound in
				// either direction.
				scrollY+=10;
			}else if(keyCode=='8'||getGameAction(keyCode)==DOWN){
				scrollY-=10;
			}
		}else{
			if(keyCode=='2'||getGameAction(keyCode)==UP){
				scrollY+=10;
			}else if(keyCode=='8'||getGameAction(keyCode)==DOWN){
				scrollY-=10;
			}
		}
	}
	public final void commandAction(final Command c,final Displayable d) {
		// The primary (OK) command advances the flow for the current state; the secondary (CANCEL)
		// command backs out.
		if (c == primaryCommand) {
			switch(state){
			case TRIAL_FULL_SUC:
			case TRIAL_SUB_SUC:{
					if(store.useCount>0){
						if(state==TRIAL_AD_WEB) store.registered=false;
						store.save();
					}
					nextAction=1;
					this.midlet.handleGameState();
			}
				break;
			case TRIAL_FREE_USER:{
				if(store.useCount>0){
					store.useCount--;
					store.save();
					nextAction=1;
					this.midlet.handleGameState();
				}else if(pendingRegister){
					setState(TRIAL_CHECKING);
					actionThread=new Thread(this);
					actionThread.start();
				}else{
					setState(TRIAL_START);
				}
				break;
			}
			case TRIAL_AD_WEB:
				// Retry with nothing credited goes back to the menu; otherwise the player proceeds
				// to the game.
				if(primaryCommand.getLabel().equals("重试") && store.useCount==0) setState(TRIAL_START);
				else{
					if(store.useCount>0){
						if(state==TRIAL_AD_WEB) store.registered=false;
						store.save();
					}
					nextAction=1;
					this.midlet.handleGameState();
				}
				break;
			case TRIAL_AD_INFO:
				// Runs actionThread; with selectedOption 0 it calls requestBonus and moves to
				// TRIAL_AD_WEB on success.
				setState(TRIAL_CHECKING);
				actionThread=new Thread(this);
				actionThread.start();
				break;
			case TRIAL_SUB_FAIL:
			case TRIAL_CHECK_FAIL:
			case TRIAL_START:{
				// The free option calls requestConfig here on the event thread rather than in
				// actionThread, uses fields 6, 8 and 10 of the "|"-separated reply, opens gameUrl
				// through the platform and then shows the ad info page.
				if(selectedOption==0){
					final ServerClient client=new ServerClient(this);
					String result=client.requestConfig(serviceCode, channelCode, productId, testMode);
					if(result.startsWith("fail")){
						setState(TRIAL_CHECK_FAIL);
						message+=(" "+result);
						return;
					}
					try {
						gameUrl=null;
						final String[] tmpStr=splitString(result,"|");
						store.playerId= tmpStr[6];
						gameUrl=tmpStr[8];
						bonusCount=Integer.parseInt(tmpStr[10]);
						this.midlet.platformRequest(gameUrl);
						store.registered=true;
						store.save();
					} catch (final ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					// Also reached after a ConnectionNotFoundException from platformRequest.
					setState(TRIAL_AD_INFO);
				}else{
					// Options 1 and 2 send SMS, which run performs in actionThread while
					// TRIAL_CHECKING shows a progress message.
					setState(TRIAL_CHECKING);
					actionThread=new Thread(this);
					actionThread.start();
				}
			}
				break;
			}
		} else if (c == secondaryCommand) {
			switch(state){
			// Exit-style choices hand back to the midlet with nextAction 2.
			case TRIAL_START:
			case TRIAL_AD_WEB:{
					nextAction=2;
					this.midlet.handleGameState();
				}
				break;
			case TRIAL_SUB_FAIL:
			case TRIAL_AD_INFO:{
					setState(TRIAL_START);
				}
				break;
			case TRIAL_CHECK_FAIL:{
				setState(TRIAL_FREE_USER);
			}
			break;
			case TRIAL_FREE_USER:{
				// The second command means exit once the ad was watched; otherwise it is the
				// registration choice and opens ShopScreen.
				if(store.adWatched){
					nextAction=2;
					this.midlet.handleGameState();
				}else{
					shopScreen=new ShopScreen(this);
					final Display display=Display.getDisplay(midlet);
					display.setCurrent(shopScreen);
				}
			}
			break;
			}
		}
	}

	public final void paint(final Graphics g) {
		// States 7 to 9 are the white splash screens; the fill always covers 240 by 320 pixels
		// whatever the canvas size.
		if(state==TRIAL_FREE_PLAY || state==TRIAL_FREE_PLAY+1 || state==TRIAL_FREE_PLAY+2) {
			g.setColor(0xffffff);
			g.fillRect(0,0,240,320);
			if(state==TRIAL_FREE_PLAY) {
				g.drawImage(logoImage,getWidth()/2,25,Graphics.HCENTER|Graphics.TOP);
				// As adTimer counts down the frame cycles 0, 1, 2, 1, each held two ticks: adTimer
				// 14 gives 3-7%4=0, 10 gives 2, and 8 gives 3, folded to 1. The last four ticks
				// show frame 0.
				int frame=3-adTimer/2%4;
				if(frame==3) frame=1;
				if(adTimer<4) frame=0;
				g.drawImage(frames[frame],getWidth()/2,60,Graphics.HCENTER|Graphics.TOP);
			}else{
				g.drawImage(adImage,getWidth()/2,20,Graphics.HCENTER|Graphics.TOP);
				g.setColor(0x0);
				g.drawString("mobile.portal.example",getWidth()/2,125,Graphics.HCENTER|Graphics.TOP);
			}
		}else{
			g.setColor(0x0267aa);
			g.fillRect(0,0,240,320);
			g.setFont(font);
			// The menu: option 0 is highlighted top left, 1 top right and 2 on the next row left,
			// with help text for the current choice below.
			if(state==TRIAL_START){
				g.setColor(0xffffff);
				g.drawString("请选择继续方式", getWidth()/2, 2, Graphics.HCENTER|Graphics.TOP);					
				String help="";
				if(selectedOption==0){
					g.setColor(0x1584a4);
					g.fillRoundRect(2, 2 + lineHeight, getWidth() / 2 - 8, lineHeight + 2, 8, 8);
					help="选择“确认”，访问弹出的广告（不含任何信息费），您即可获得2次免费使用机会。关闭广告后即可继续游戏。";

				}else if(selectedOption==1){
					g.setColor(0x1584a4);
					g.fillRoundRect(getWidth() / 2 + 2, 2 + lineHeight, getWidth() / 2 - 8, lineHeight + 2, 8, 8);
					help="连续发送"+maxTrial+"条短信后可永久使用，每条短信"+pricePerSms+"元，无需包月。选择“确认”兑换。";
					help += helpText;
				}else if(selectedOption==2){
					g.setColor(0x1584a4);
					g.fillRoundRect(2, 2 + lineHeight * 2, getWidth() / 2 - 8, lineHeight + 2, 8, 8);
					help="发送一条短信，可继续使用"+smsPerPack+"次，每条短信"+pricePerSms+"元"+"，累计发送"+maxTrial+"次后可永久使用该游戏，无需包月。选择“确认”兑换。";
					help += helpText;
				}					
				g.setColor(0xf3f86b);
				g.drawString("免费获取", getWidth() / 4, 3 + lineHeight, Graphics.HCENTER|Graphics.TOP);
				g.drawString("永久使用", getWidth() * 3 / 4, 3 + lineHeight, Graphics.HCENTER|Graphics.TOP);
				g.drawString("分期获取", getWidth() / 4, 3 + lineHeight * 2, Graphics.HCENTER|Graphics.TOP);
				// Clips to the area below the three menu rows so scrolled help text cannot
				// overdraw them; the clip is reset afterwards for the next paint.
				g.setClip(0, 4 + lineHeight * 3, getWidth(),getHeight() - lineHeight * 3);
				drawWrappedText(g, help, 2, 4 + lineHeight * 3+scrollY, getWidth()-4, Graphics.TOP|Graphics.LEFT, 0xeeddff);
				g.setClip(0, 0, getWidth(), getHeight());				
			}else{
				String pstr="";
				// tick runs 0 to 59, so 0 to 5 dots grow one per second over a six-second cycle.
				if(state==TRIAL_CHECKING) for(int i=0;i<tick/10;i++) pstr+='.';
				drawWrappedText(g, message+pstr, 2, scrollY, getWidth()-4, Graphics.TOP|Graphics.LEFT, 0xeeddff);
			}
		}
	}

	private int			tick;
	public final void run() {
		final Thread curThread=Thread.currentThread();
		// Thread identity selects the job, so each thread field must refer to its thread before
		// that thread starts.
		if(curThread==repaintThread){
			while(running){
				tick=(tick+1)%60;
				switch(state){
				case TRIAL_FREE_PLAY:
					if(adTimer>0) adTimer--;
					else{
						// Logo done: setState for the ad screen reloads adTimer to 30.
						setState((byte) (TRIAL_FREE_PLAY+1));
					}
					break;
				case TRIAL_FREE_PLAY+1:
					adLoadCount++;
					if(adTimer>0) adTimer--;
					else {
						setState(TRIAL_FREE_USER);
						// Set after the state change, so the next OK on TRIAL_FREE_USER with no
						// plays left fetches the server config first.
						pendingRegister=true;
						
						// Both splash images are dropped to free memory once the splash ends.
						logoImage=null;
						adImage=null;
						System.gc();
					}
					break;
				case TRIAL_FREE_PLAY+2:
					if(adTimer>0) adTimer--;
					else{
						pendingRegister=true;
						setState(TRIAL_FREE_USER);
						
						logoImage=null;
						adImage=null;
						System.gc();
					}
					break;
				}
				// Sleeps 100 ms per tick, then paints synchronously so each frame finishes before
				// the next tick.
				try{ Thread.sleep(100); } catch(final InterruptedException ie){}
				repaint();
				serviceRepaints();
			}
		}else if(curThread==actionThread){
			final ServerClient client=new ServerClient(this);
			if(pendingRegister){
				String result;
				// A reply starting with "fail" shows the connection error with the reply appended;
				// pendingRegister stays true, so a later attempt fetches the config again.
				if((result=client.requestConfig(serviceCode, channelCode, productId, testMode)).startsWith("fail")){
					setState(TRIAL_CHECK_FAIL);
					message+=(" "+result);
					return;
				}
				try{
					// Fields by index: 0 freeMode, 1 orderInfo, 2 accessCode, 3 smsPerPack, 4
					// maxTrial, 5 encoded help text, 6 player id, 7 price, 8 game URL, 10 bonus.
					// An exception stops parsing where it happens, keeping earlier fields updated
					// and later ones at their old values.
					final String[] tmpStr=splitString(result,"|");
					freeMode=Integer.parseInt(tmpStr[0]);
					orderInfo=tmpStr[1];
					accessCode=tmpStr[2];
					smsPerPack=Integer.parseInt(tmpStr[3]);
					maxTrial=Integer.parseInt(tmpStr[4]);
					helpText=ServerClient.decode(tmpStr[5]);
					store.playerId=tmpStr[6];
					System.out.println(store.playerId);
					pricePerSms=Integer.parseInt(tmpStr[7]);
					gameUrl=tmpStr[8];
					ServerClient.decode(tmpStr[9]);
					bonusCount=Integer.parseInt(tmpStr[10]);
				}catch(final Exception e){
				}
				store.save();
				// freeMode 0 grants play through TRIAL_FULL_SUC and then replaces its message;
				// otherwise a positive bonus goes to TRIAL_AD_WEB, which credits it.
				if(freeMode==0){
					setState(TRIAL_FULL_SUC);
					message="除浏览网页的流量外没有产生任何费用，选择“确定”开始游戏。";
				}else setState(bonusCount>0?TRIAL_AD_WEB:TRIAL_START);
				pendingRegister=false;
				return;
			}
			if(selectedOption==0){
				String result;
				if((result=client.requestBonus(serviceCode,channelCode,productId,testMode)).startsWith("fail")){
					setState(TRIAL_SUB_FAIL);
					message+=(" "+result);
				}else{
					try{
					bonusCount=Integer.parseInt(result);
					setState(TRIAL_AD_WEB);
					}catch(Exception e){
						setState(TRIAL_SUB_FAIL);
						message+=(" "+result);
					}
				}
			}else if(selectedOption==1){
				// Sends only the SMS still owed: with maxTrial 3 and purchasedCount 1 it sends
				// two. Each success is saved at once so progress survives a later failure.
				final int rc=maxTrial-store.purchasedCount;
				boolean resultB;
				for(int i=0;i<rc;i++){
					if(!(resultB=ServerClient.sendSms(orderInfo, accessCode))){
						setState(TRIAL_SUB_FAIL);
						message+=(" "+resultB);
						break;
					}else{
						store.purchasedCount++;
						store.save();
					}
				}
				// Still TRIAL_CHECKING means no send failed. The state is set directly rather than
				// through setState, because the TRIAL_FULL_SUC branch there would count another
				// purchase and add smsPerPack.
				if(state==TRIAL_CHECKING){
					if(store.purchasedCount>=maxTrial){
						store.useCount=-1;
						store.save();
						state=TRIAL_FULL_SUC;
						scrollY=1;
						message="您已经成功获取此游戏的永久使用权，感谢您对本公司产品的支持。";
						setCommands("确定","");
					}else setState(TRIAL_SUB_FAIL);
				}
			}else{
				final boolean resultB;
				// One SMS buys one pack; TRIAL_FULL_SUC adds smsPerPack plays and counts the
				// purchase.
				if(resultB=ServerClient.sendSms(orderInfo, accessCode)){
					setState(TRIAL_FULL_SUC);
				}else{
					setState(TRIAL_SUB_FAIL);
					message+=(" "+resultB);
				}
			}
		}else if(curThread==checkThread){
			final ServerClient client=new ServerClient(this);
			String result;
			// A numeric reply is saved as serverStatus with today's date in GMT+8; Calendar months
			// start at 0, hence the +1. A non-numeric reply sets -1, which skips the status report
			// below.
			if((result=client.checkOrder(serviceCode,channelCode,productId,testMode)).startsWith("fail")){
				setState(TRIAL_CHECK_FAIL);
				message+=(" "+result);
			}else{
				try{
					serverStatus=Integer.parseInt(result);
					store.hasOrder=(serverStatus>0);
					final Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
					store.year=calendar.get(Calendar.YEAR);
					store.month=calendar.get(Calendar.MONTH)+1;
					store.day=calendar.get(Calendar.DAY_OF_MONTH);
					store.save();
				}catch(final Exception e){
					serverStatus=-1;
				}
				pendingRegister=false;
			}
			if(serverStatus!=-1){
				try {
					client.reportStatus(serverStatus,serviceCode, channelCode, productId, testMode);
				} catch (final Exception e) {
					e.printStackTrace();
				} 
			}
		}else if(curThread==verifyThread){
			try{
				final ServerClient client=new ServerClient(this);
				boolean resultB;
				// Sends the stored phone number and device id; only a true result advances,
				// otherwise the checking screen stays.
				if(resultB=client.register(store.phoneNumber,store.deviceId,testMode)){
					setState(TRIAL_SUB_SUC);
				}
			}catch(final Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits src on every occurrence of splitStr, keeping empty fields: "1|a||b" gives 1, a,
	 * empty, b, and a trailing separator yields a trailing empty string. A string without the
	 * separator returns one element, itself.
	 */
	private static String[] splitString(final String src,final String splitStr){
		final Vector v=new Vector();
		int lastIdx = 0;
		int idx = src.indexOf(splitStr);
		String[] strs = null;
		while(idx < src.length() && idx != -1){
			v.addElement(src.substring(lastIdx,idx));
			lastIdx = idx + splitStr.length();
			idx = src.indexOf(splitStr,idx + splitStr.length());
		}
		v.addElement(src.substring(lastIdx + 1 - splitStr.length()));
		strs = new String[v.size()];
		for(int i=0;i<v.size();i++)	strs[i] = (String)v.elementAt(i);
		return strs;
	}
	
	/**
	 * Wraps str to width w with the current font and draws one line per font height from y
	 * downward.
	 */
	private static void drawWrappedText(final Graphics g,final String str,final int x,final int y,final int w,final int textAnchor,final int textColor){
		g.setColor(textColor);
		final Vector v=wrapText(str, g.getFont(), w,  " ,?!");
		for (int i = 0; i < v.size(); i++) {
			g.drawString((String) v.elementAt(i), x,
					y+g.getFont().getHeight()*i, textAnchor);
		}
	}
	/**
	 * Breaks str into lines that fit size pixels, preferring to break after a character in
	 * keywords and honouring newlines; any exception ends wrapping and returns the lines found so
	 * far.
	 */
	private static Vector wrapText(final String str,final Font f,final int size,final String keywords) 
	{
		int theSize=size;
		final Vector theVector=new Vector();
		String innardStr=str;
		int j=1;
		int temp=0;
		try{
			while (!innardStr.equals("")){
				// A newline ends the line when the text before it is narrower than size; temp -1
				// means search by width instead. A newline at index 0 yields an empty line.
				if ((temp=innardStr.indexOf("\n"))>0 && f.stringWidth(innardStr.substring(0,temp-1))>=theSize) temp=-1;
				if (temp==-1){
					// j, the previous line's length, is the first guess; if the remaining text is
					// shorter than it, the rest becomes the last line.
					if (j>innardStr.length()) temp=innardStr.length();
					else {
						temp=j;
						int direct=1;
						// From the guess the loop below steps back while too wide or forward while
						// one more character still fits, stopping at the end of the text, so temp
						// ends as the longest prefix that fits.
						if (f.stringWidth(innardStr.substring(0,temp))>theSize) direct=-1;
						//while 循环的作用是寻找折行所设定的宽度的子串
						if (temp<innardStr.length())
							while ((f.stringWidth(innardStr.substring(0, temp))>theSize || 
									f.stringWidth(innardStr.substring(0, temp+1))<=theSize) && 
									(temp+=direct)!=innardStr.length());
					}
					// Moves the break back to just after the nearest space, comma, question or
					// exclamation mark; if none lies before it, the width break stands.
					if (!keywords.equals("")){
						int i=temp;
						if (i<innardStr.length())
							while (true){
								if (keywords.indexOf(innardStr.substring(i-1,i))!=-1) break;
								i--;
								if (i==0){
									i=temp;
									break;
								}
							}
						temp=i;
					}
				}
				j=temp;
				theVector.addElement(innardStr.substring(0,temp));
				if (temp==innardStr.length()) innardStr="";
				else{
					innardStr=innardStr.substring(temp);
					// A newline that ended the line is consumed so the next line does not start
					// with it.
					if (innardStr.substring(0,1).equals("\n")) innardStr=innardStr.substring(1);
				}
			}
		} catch (final Exception ex) {
			System.out.println("getSubsection:"+ex);   
		}
		return theVector;
	}

}
