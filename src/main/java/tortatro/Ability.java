/*
 * Holds one item's display and trade data. The constructor or update stores sizes, label, price
 * and the raw "key:value" lines, then parseLines splits them into pairs and derives
 * levelRequirement and linked from keys 16 and 21. The static helpers serve layout: measureLine
 * maps a numeric key to one of three label tables and measures the rendered "label:value" text in
 * GameUtil.smallFont, while rowOf and columnOf turn a slot number into a position in a six-column
 * grid.
 */
package tortatro;

public final class Ability
{

	String[] lines; //内部显示字符串数据
	
	/**
	 * Filled by parseLines with one [key, value] row per entry of lines, in the same order, so
	 * pairs[i] describes lines[i] from the last parse.
	 */
	String[][] pairs; //内部显示二维数据

	String label; //物品的名字
	
	int priceMin; //起始价格

	int rating; //评级
	
	int weight;
	
	int width; //装备宽
	
	int height; //装备高
	
	int count;
	
	int index;
	
	int gold;
	
	int silver;
	
	int experience;
	
	/**
	 * Set only when a parsed line has key 16; a later parse without that key leaves the old value
	 * in place.
	 */
	int levelRequirement;
	
	/**
	 * Recomputed from scratch on every parseLines call, so it turns false again if the newest
	 * lines lack the key-21 marker.
	 */
	boolean linked = false; //是否绑定
	
	String[] extraLines = null;
    
	String[] descriptionLines;

	int slotX;
	
	int slotY;
        
        boolean selected=false;
        
        /**
         * Every argument is stored as given and lines are parsed at once, so lines must be
         * non-null here, unlike in update.
         */
        public Ability ( int width, int height, String[] lines, String label, int priceMin, int rating, int weight, int count )
	{
		this.width = width;
		this.height = height;
		this.lines = lines;
		this.label = label;
		this.priceMin = priceMin;
		this.rating = rating;
		this.weight = weight;
		this.count = count;
		parseLines( this.lines );

	}

	//更新，参数为-1或null时保留原值
	public final void update(int width,int height,String[] lines,String label,int priceMin,int rating,int weight,int count)
        {

	  
              // Because -1 means keep, no int field can be set to -1 through this method; label
              // and lines use null as their keep marker instead.
              if(width != -1)
                 this.width = width;

		if(height != -1)
                    this.height = height;
                
		if(lines != null)
                    this.lines = lines;

		if(label != null)
                    this.label = label;

		if(priceMin != -1)
                    this.priceMin = priceMin;

		if(rating != -1)
                    this.rating = rating;

		if(weight != -1)
                    this.weight = weight;

		if(count != -1)
                    this.count = count;

                   // Reparsing when new lines arrive keeps pairs, levelRequirement and linked in
                   // step with lines; otherwise they would still describe the previous lines.
                   if(lines != null)
                   parseLines( this.lines );

	}

	/*
	 以下为：参数二维数组拆分
	 pairs是一个二维数组，用来存储参数
	 每个参数由键和值组成，键和值之间用 ：分割
	*/
	public final void parseLines( String[] lines )
	{
		int i = 0;
		boolean bound = false;

        // Reallocated on each call and sized to the input, so an empty array leaves pairs empty
        // and linked false.
        pairs = new String[lines.length][2];

		String[] parts = null;
        bound= false;

		while( i < lines.length )
		{
               // Each line must split into at least a key and a value, since parts[1] is read
               // unconditionally. Example: "16:12" gives key "16", value "12", and
               // levelRequirement 12.
               parts = GameUtil.splitString( lines[i], ':' );//分隔符为:

               pairs[i][0] = parts[0];
               // Only the value is rewritten; the key is kept as split so the exact comparisons
               // with "16" and "21" below still match.
               pairs[i][1] = parts[1].replace( '|', ' ' );//将“|”符号替换为空格

			if( pairs[ i][0].equals( "16" ) )
			{
                // A key-16 value that is not a plain integer throws NumberFormatException, which
                // ends the parse before linked is assigned.
                levelRequirement = Integer.parseInt(pairs[i][1]);      
			}

                // The value must equal one fixed marker string exactly; any other key-21 value
                // leaves bound false.
                if(pairs[i][0].equals( "21" ) && pairs[i][1].equals("[\u042d\u0442\u043e \u0441\u0432\u044f\u0437\u0430\u043d\u043e]") )
                {

			//有绑定
                        bound=true;
                }

			++i;
		}

		linked = bound;

	}


	/*
	 以下为：字符参数长度获取&判断
	*/

	public static String[] itemLabels =
	{
		"", "\u0422\u043e\u0432\u0430\u0440 #", "\u0418\u043c\u044f",
		"\u0418\u043a\u043e\u043d\u043a\u0430 \u0438\u043d\u0434\u0435\u043a\u0441",
		"\u0422\u0438\u043f\u044b \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u043e\u0432",
		"\u0412\u0438\u0434\u044b",
		"\u0421\u043b\u0438\u0442\u043e\u043a \u043d\u0430\u0447\u0430\u043b \u0446\u0435\u043d\u0430",
		"\u0421\u043f\u0438\u0441\u043e\u043a \u0446\u0435\u043d\u0430 \u0437\u043e\u043b\u043e\u0442\u0430",
		"\u0420\u0435\u0439\u0442\u0438\u043d\u0433", "\u041f\u0440\u043e\u0444\u0438", "\u041f\u043e\u043b",
		"\u041b\u0430\u0433\u0435\u0440\u044c",
		"\u041a\u0440\u0443\u0433\u043b\u043e\u0441\u0443\u0442\u043e\u0447\u043d\u043e",
		"\u0422\u043e\u0432\u0430\u0440", "\u0417\u043e\u043b\u043e\u0442\u043e",
		"\u0421\u043b\u0438\u0442\u043e\u043a", "\u041c\u0435\u0434\u044c", "\u041e\u043f\u044b\u0442",
		"\u041f\u0440\u0435\u0441\u0442\u0438\u0436", "HP", "MP",
		"\u0422\u0438\u043f \u0441\u0432\u044f\u0437\u0430\u043d\u044b\u0435",
		"\u041f\u0440\u0438\u043d\u0443\u0434\u0438\u0442\u044c",
		"\u0418\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442",
		"\u041f\u0440\u043e\u0432\u043e\u0440\u043d\u044b\u0439",
		"\u0424\u043e\u043a\u0443\u0441\u0438\u0440\u043e\u0432\u0430\u0442\u044c", "\u0414\u0443\u0445",
		"\u041a\u043e\u043d\u0441\u0442\u0438\u0442\u0443\u0446\u0438\u044f", "\u0416\u0438\u0437\u043d\u044c",
		"\u041c\u0430\u0433\u0438\u044f", "\u0410\u0442\u0430\u043a\u0430", "",
		"\u0410\u043d\u0442\u0438-\u0432\u0438\u0440\u0443\u0441",
		"\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0434\u0438\u0442\u044c",
		"\u0417\u0430\u043a\u043b\u0438\u043d\u0430\u043d\u0438\u0435, \u0440\u0435\u0448\u0430\u0442\u044c",
		"\u0423\u043a\u043b\u043e\u043d", "", "\u0423\u0434\u0430\u0440",
		"\u0421\u043b\u0438\u0442\u043e\u043a \u0446\u0435\u043d\u0430",
		"\u0417\u043e\u043b\u043e\u0442\u043e \u0446\u0435\u043d\u0430",
		"\u0426\u0435\u043b\u0435\u0432\u0430\u044f \u0442\u0438\u043f",
		"\u0411\u043e\u0439\u0446\u044b \u043c\u043e\u0438",
		"\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0448\u0430\u043d\u0441",
		"\u042d\u0444\u0444\u0435\u043a\u0442",
		"\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435",
		"\u041a\u043b\u0438\u0435\u043d\u0442-\u043f\u043e\u0431\u043e\u0447\u043d\u044b\u0445 \u044d\u0444\u0444\u0435\u043a\u0442\u043e\u0432",
		"\u041e\u0431\u044a\u044f\u0441\u043d\u044f\u0442\u044c",
		"\u0417\u043d\u0430\u0447\u0435\u043d\u0438\u0435",
		"\u0427\u0438\u0441\u043b\u043e \u043e\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0439",
		"\u0417\u0432\u0435\u0437\u0434\u0430",
		"\u0420\u0435\u043f\u0443\u0442\u0430\u0446\u0438\u044f \u043f\u043e\u0442\u0440\u0435\u0431\u043d\u043e\u0441\u0442\u0438",
		"\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442 \u043c\u043d\u043e\u0433\u043e", "", "",
		"\u0427\u0438\u0441\u043b\u043e \u0441\u043b\u043e\u0442\u043e\u0432",
		"\u0427\u0438\u0441\u0442\u043e\u0442\u0430",
		"\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435-\u0431\u0438\u0442\u043d\u044b\u0445",
		"\u041d\u0430\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u043d\u0430 \u043e\u0442\u043a\u0430\u0437"
	};


	public static String[] effectLabels =//效果

	{
		"\u041f\u0440\u0438\u043d\u0443\u0434\u0438\u0442\u044c",
		"\u0418\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442",
		"\u041f\u0440\u043e\u0432\u043e\u0440\u043d\u044b\u0439",
		"\u0424\u043e\u043a\u0443\u0441\u0438\u0440\u043e\u0432\u0430\u0442\u044c", "\u0414\u0443\u0445",
		"\u041a\u043e\u043d\u0441\u0442\u0438\u0442\u0443\u0446\u0438\u044f", "\u0416\u0438\u0437\u043d\u044c",
		"\u041c\u0430\u0433\u0438\u044f", "\u0410\u0442\u0430\u043a\u0430",
		"\u0410\u043d\u0442\u0438-\u0432\u0438\u0440\u0443\u0441",
		"\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0434\u0438\u0442\u044c",
		"\u0420\u0435\u0448\u0435\u043d\u0438\u044f", "\u0423\u043a\u043b\u043e\u043d",
		"\u041a\u0440\u0438\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0439", "\u0423\u0434\u0430\u0440",
		"\u041f\u0430\u0440\u0430\u043b\u0438\u0447",
		"\u0423\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c \u0432\u0440\u0435\u0434",
		"\u041d\u0430\u043d\u0435\u0441\u0435\u043d\u043d\u044b\u0439 \u0431\u043e\u043d\u0443\u0441",
		"\u0410\u043d\u0442\u0438-\u043f\u0430\u0440\u0430\u043b\u0438\u0447"
	};

	private static String[] statLabels =
	{
		"\u041f\u0440\u0438\u043d\u0443\u0434\u0438\u0442\u044c",
		"\u041f\u0440\u043e\u0432\u043e\u0440\u043d\u044b\u0439",
		"\u041c\u0443\u0434\u0440\u043e\u0441\u0442\u044c", "\u0414\u0443\u0445",
		"\u041a\u043e\u043d\u0441\u0442\u0438\u0442\u0443\u0446\u0438\u044f",
		"\u0424\u0438\u0437-\u0437\u0430\u0449\u0438\u0442\u0430",
		"\u041c\u0430\u0433\u0438\u044f \u043e\u0431\u043e\u0440\u043e\u043d\u044b", "\u0412\u0440\u0435\u0434",
		"\u0423\u043a\u043b\u043e\u043d", "\u0423\u0434\u0430\u0440",
		"\u041a\u0440\u0438\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0439",
		"\u0420\u0435\u0448\u0435\u043d\u0438\u044f",
		"\u041c\u0430\u043a\u0441-\u0432\u0440\u0435\u043c\u044f \u0440\u0430\u0431\u043e\u0442\u044b"
	};

	// 键0-99、100-199、200起分别对应三组标签，返回"标签:值"的显示宽度
	public static int measureLine( String line )
	{
		// Expects "key:value" with a numeric key; the key is parsed again for each comparison and
		// index.
		String[] parts = GameUtil.splitString( line, ':' );
		String label = null;


		if( Integer.parseInt( parts[ 0 ] ) >= 0 && Integer.parseInt( parts[ 0 ] ) < 100 )

		{
			label = itemLabels[ Integer.parseInt( parts[ 0 ] ) ];
		}

		else if( Integer.parseInt( parts[ 0 ] ) >= 100 && Integer.parseInt( parts[ 0 ] ) < 200 )

		{
			// Example: key 105 selects effectLabels[5]; key 203 falls past both ranges and selects
			// statLabels[3].
			label = effectLabels[ Integer.parseInt( parts[ 0 ] ) - 100 ];
		}

		else

		{
			// Every key outside 0..199, negatives included, reaches this branch and is offset by
			// 200.
			label = statLabels[ Integer.parseInt( parts[ 0 ] ) - 200 ];
		}

		String text = new StringBuffer().append( label ).append( ":" ).append( parts[ 1 ] ).toString();

		int width = GameUtil.smallFont.stringWidth( text );

		// A fixed 15 is added to the font width, so text measuring 40 gives 55.
		return width + 15;

	}

	public static int textWidth( String text )
	{
		return GameUtil.smallFont.stringWidth( text );
	}

	public static byte defaultType = ( byte )0;

	public static byte defaultSlot = ( byte )11;

	/**
	 * Treats slots as numbered from 1 in rows of six, where a multiple of 6 ends its row instead
	 * of starting the next. Example: slot 6 gives row 0, slot 7 row 1, slot 12 row 1.
	 */
	public static int rowOf( int slot )

	{

		// Slot 0 is excluded here so it maps to row 0 rather than -1.
		if( slot % 6 == 0 && slot != 0 )

		{

			return slot / 6 - 1;

		}

		else

		{

			return slot / 6;

		}

	}

	/**
	 * Pairs with rowOf: columns run 1 to 6 and multiples of 6 land in column 6, so slot 13 gives
	 * column 1, slot 12 column 6, and slot 0 column 0.
	 */
	public static int columnOf( int slot )

	{

		if( slot % 6 == 0 && slot != 0 )

		{

			return 6;

		}

		else

		{

			return slot % 6;

		}

	}

	public final void setSlot( int slotX, int slotY )

	{

		this.slotX = slotX;

		this.slotY = slotY;

	}

}
