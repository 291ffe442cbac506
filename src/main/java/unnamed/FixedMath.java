/*
 * Signed arithmetic in 12-bit fixed point, where a value v is stored as the int v times 4096;
 * toFixed and toInt convert between plain integers and this form. divide and multiply do the core
 * work, pre-shifting large operands by range so intermediate products stay within int, and report
 * detected overflow with ArithmeticException. sqrt runs Newton's method on divide, exp and ln
 * build on a table or a series over multiply, and pow joins whole powers with exp of ln for the
 * fraction; hypot chains pow, add and sqrt. Every method works only on its arguments and locals.
 */
package unnamed;

public abstract class FixedMath
{
  private FixedMath(){};

  static
  {
    // quarter-wave sine table (0..90 degrees, 12-bit fixed point); built but never kept
    int sinTab[] = {
      0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
      711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
      1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
      2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
      2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
      3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
      3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
      3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
      4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
      4096
    };
  }

  public static int toFixed( int n )
  {
    return n << 12;
  }

  /**
   * Rounds half away from zero: 1.5 (6144) becomes 8192 >> 12 = 2, and -1.5 (-6144) becomes -8192
   * >> 12 = -2.
   */
  public static int toInt( int n )
  {
    if( n >= 0 )
      n += 1 << 11;
    else
      n -= 1 << 11;
    return n >> 12;
  }

  public static int divide( int a, int b )
  {
    // A divisor of exactly 1.0 returns a unchanged, and a divisor with no fraction bits is a whole
    // number, so plain integer division keeps a's scale: 3.0 (12288) / 2.0 (8192) gives 12288 / 2
    // = 6144 = 1.5.
    if( b == 1<<12 )
      return a;
    if( ( b & ((1<<12)-1) ) == 0 )
      return a / (b >> 12);

    // Signs are stripped and their parity tracked so the shifts below act on magnitudes.
    boolean nNeg = false;
    if( a < 0 )
    {
      a = -a;
      nNeg = !nNeg;
    }
    if( b < 0 )
    {
      b = -b;
      nNeg = !nNeg;
    }
    // Larger a takes a larger shift, so a << (12 - shift) stays in int while b >> shift balances
    // it: (a * 2^(12-s)) / (b / 2^s) still equals a * 4096 / b.
    int shift = 0;
    if( a > 413695 )
      shift = 3;
    if( a > 4100095 )
      shift = 4;
    if( a > 8257535 )
      shift = 6;
    if( a > 32833535 )
      shift = 8;
    if( a > 132120575 )
      shift = 10;
    if( a > 528482303 )
      shift = 12;
    if( shift > 0 )
    {
      int round = 1 << ( shift-1 );
      a += round;
      b += round;
    }
    int c = ( a << (12-shift) ) / ( b >> shift );
    if( nNeg )
      return -c;
    else
      return c;
  }

  public static int multiply( int a, int b )
  {
    // A whole-number operand needs no fraction handling: 2.0 (8192) times 1.5 (6144) gives 2 *
    // 6144 = 12288 = 3.0.
    if( ( a & ((1<<12)-1) ) == 0 )
      return (a >> 1 * 12) * b;
    if( ( b & ((1<<12)-1) ) == 0 )
      return a * (b >> 1 * 12);
    boolean nNeg = (a<0 && b>0) || (a>0 && b<0);
    if( a<0 )
      a=-a;
    if( b<0 )
      b=-b;
    // The shift, picked by the larger operand's range, drops low bits from both factors of the
    // cross terms below.
    int shift = 0;
    if( (a > 413695) || (b > 413695) )
      shift = 1*2;
    if( (a > 4100095) || (b > 4100095) )
      shift = 2*2;
    if( (a > 41025535) || (b > 41025535) )
      shift = 3*2;

    if( shift > 0 )
    {
      int round = 2 << (shift-1);
      a += round;
      b += round;
    }
    // Sums whole times whole rescaled, fraction times fraction over 4096, and both
    // whole-by-fraction cross terms, each shifted so the scale stays 4096; with shift 0, 1.5
    // (6144) times 2.5 (10240) gives 8192 + 1024 + 2048 + 4096 = 15360 = 3.75.
    int c = ((a>>12)*(b>>12)<<12) + ((((a&((1<<12)-1))*(b&((1<<12)-1)))>>12) + ((((a&(~((1<<12)-1)))>>shift)*((b&((1<<12)-1))>>shift))>>(12-(2*(shift)))) + ((((a&((1<<12)-1))>>shift)*((b&(~((1<<12)-1)))>>shift))>>(12-(2*(shift)))));
    // A negative magnitude means the sum wrapped past the int range.
    if( c < 0 ) throw new ArithmeticException( "Overflow" );
    if( nNeg )
      return -c;
    else
      return c;
  }

  public static int add( int a, int b )
  {
    return a + b;
  }

  public static int abs( int a )
  {
    if( a < 0 )
      return -a;
    return a;
  }

  /**
   * Newton's step r = (r + n / r) / 2, run acc times, starting at the mean of 1.0 and n; for n =
   * 4.0 the start is (4096 + 16384) >> 1 = 10240 = 2.5.
   */
  public static int sqrt( int n, int acc )
  {
    if( n < 0 )
      throw new ArithmeticException( "Input Error" );
    if( n == 0 )
      return 0;
    int r = ( (1<<12) + n ) >> 1;
    for( int i=0; i<acc; ++i )
      r = ( r + divide( n, r ) ) >> 1;
    if( r < 0 )
      throw new ArithmeticException( "Overflow" );
    return r;
  }

  public static int sqrt( int n )
  {
    // Larger inputs start further from their root, so they get more steps.
    int acc = 8;
    if( n > (100<<12) )
      acc = 12;
    if( n > (1000<<12) )
      acc = 16;
    return sqrt( n, acc );
  }

  /**
   * Splits |n| into whole part i and fraction f; e^i comes from the table and e^f from six Taylor
   * terms, where s adds p / d with p = f^k and d = k!, and a negative n takes the reciprocal.
   */
  public static int exp( int n )
  {
    int i = abs(n) >> 1 * 12;
    // From -13.0 down the result is below half a unit, so it rounds to 0.
    if( n < 0 && i >= 13 )
      return 0;
    if( i > 13 )
      throw new ArithmeticException( "Overflow" );
    // e^0 .. e^13 in 12-bit fixed point
    int expTab[] = { 4096, 11134, 30266, 82270, 223634, 607900, 1652444, 4491809, 12210004, 33190232,
                     90220404, 245244484, 666643625, 1812125254 };
    int r = expTab[i];
    int f = abs(n) & ((1<<12)-1);
    if( f > 0 )
    {
      int s = 0;
      int p = (1<<12);
      int d = 1;
      for( int k=0; k<6; ++k )
      {
        s += p / d;
        p = multiply( p, f );
        d *= (k+1);
      }
      r = multiply( r, s );
    }
    if( n < 0 )
      r = divide( 1<<12, r );
    return r;
  }

  /**
   * Halves n until it is at most 2.0, adding ln2 per halving, then sums x - x^2/2 + x^3/3 ... for
   * x = n - 1 up to ten terms, stopping once a power rounds to 0; 8.0 halves twice to 2.0, leaving
   * x = 1.0.
   */
  public static int ln( int n )
  {
    final int ln2 = (int)( 0.6931471806 * (1<<12) );
    if( n <= 0 )
      throw new ArithmeticException( "Input error" );
    int s = 0;
    while( n > (2<<12) )
    {
      n = n >> 1;
      ++s;
    }
    n -= (1<<12);
    int r = s*ln2;
    int t = 0;
    for( int i=1; i<11; ++i )
    {
      if( t == 0 )
        t = n;
      else
        t = multiply( t, n );
      if( t == 0 )
        break;
      r += ((i&1)!=0 ? 1 : -1)*t/i;
    }
    return r;
  }

  /**
   * With |a| of at least 1.0 or b up to 3.0, the whole part of b goes through repeated multiply
   * and only its fraction through exp(ln(a) * f); otherwise exp(ln(a) * b) does it all, and ln
   * rejects any a of 0 or below.
   */
  public static int pow( int a, int b )
  {
    boolean nNeg = false;
    if( b < 0 )
    {
      nNeg = true;
      b = -b;
    }

    int ab = 0;
    if( (abs(a) >= (1<<12)) || (b <= (3<<12)) )
    {
      int i = b >> 1 * 12;
      ab = powInt( a, i );
      int f = b & ((1<<12)-1);
      if( f != 0 )
        ab = multiply( ab, exp( multiply( ln( a ), f ) ) );
    }
    else
      ab = exp( multiply( ln( a ), b ) );
    if( nNeg )
      return divide( (1<<12), ab );
    else
      return ab;
  }

  public static int hypot( int a, int b )
  {
    // Any exception from the chain, including ln's input error, is rethrown as an overflow
    // ArithmeticException.
    try
    {
      return( sqrt( add( pow( a, toFixed( 2 ) ), pow( b, toFixed( 2 ) ) ) ) );
    }
    catch( Exception e )
    {
      throw new ArithmeticException( "Overflow" );
    }
  }

  /**
   * b here is a plain count of multiplications, not fixed point; a of 0 returns 0 even when b is
   * 0.
   */
  private static int powInt( int a, int b )
  {
    int ab = (1<<12);
    if( a == 0 )
      return 0;
    for( int i=0; i<b; ++i )
      ab = multiply( ab, a );
    if( ab < 0 )
      throw new ArithmeticException( "Overflow" );
    return ab;
  }
}
