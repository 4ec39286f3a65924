/*
 * Routes each touch gesture in this FrameLayout either to a child ViewPager2 or to the parent
 * view, judging the direction from how far the finger has travelled from its down point.
 * dispatchTouchEvent records the start on ACTION_DOWN and decides once per gesture, on the first
 * move that passes the slop. It then toggles the ViewPager2's isUserInputEnabled and the parent's
 * disallow-intercept flag. It resets both on ACTION_UP or ACTION_CANCEL. Events are always passed
 * on to super, so children still receive every event; only who may act on them changes.
 */
package com.lorbezo.ai.ui.material

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import androidx.viewpager2.widget.ViewPager2

import kotlin.math.abs
import kotlin.math.atan2

/**
 * 智能ViewPager容器
 * 根据滑动角度自动分配ViewPager和SmartRefreshLayout的滑动事件
 */
class SmartViewPagerContainer @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // 记录触摸起始点
    private var startX = 0f
    /**
     * The start point is in this view's own coordinates (ev.x/ev.y), so the distances below do not
     * depend on where the container sits on screen.
     */
    private var startY = 0f
    // 滑动判断阈值，同时也是最小水平距离要求
    private val touchSlop = 60f
    // 水平滑动角度阈值（小于等于此角度视为水平滑动）
    private val maxHorizontalAngle = 20.0
    // 水平移动距离至少为垂直移动距离的倍数
    private val horizontalRatio = 2.5f
    
    // 是否已经决定了事件归属（水平还是垂直滑动）
    private var hasDecidedDirection = false
    // 是否允许ViewPager处理滑动
    private var allowViewPagerScroll = false
    
    /**
     * The decision state lives in fields between calls, so an ACTION_DOWN must be seen first for
     * the distances of the following moves to be measured from the right point.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The child lookup runs on every event, so swapping the ViewPager2 child takes effect on
        // the next event.
        val viewPager = getViewPager2()
        
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                // Clearing the flag here means every new gesture is classified afresh, even if the
                // previous one ended without UP or CANCEL reaching this view.
                hasDecidedDirection = false
                allowViewPagerScroll = false
                
                // 初始状态不拦截，让子View正常响应
                parent?.requestDisallowInterceptTouchEvent(false)
                
            }
            
            MotionEvent.ACTION_MOVE -> {
                if (!hasDecidedDirection) {
                    val moveX = ev.x
                    val moveY = ev.y
                    
                    val distanceX = abs(moveX - startX)
                    val distanceY = abs(moveY - startY)
                    
                    // 检查是否已经移动了足够的距离
                    if (distanceX > touchSlop || distanceY > touchSlop) {
                        hasDecidedDirection = true
                        
                        // 计算滑动角度（相对水平轴）
                        val angle = atan2(abs(moveY - startY).toDouble(), abs(moveX - startX).toDouble())
                        val angleInDegrees = Math.toDegrees(angle)
                        
                        android.util.Log.d("SmartViewPager", "滑动检测: distanceX=$distanceX, distanceY=$distanceY, angle=${angleInDegrees.toInt()}°")
                        
                        // 检查是否同时满足低角度、最小距离和水平比例要求
                        val isHorizontalByAngle = angleInDegrees <= maxHorizontalAngle
                        val isHorizontalByDistance = distanceX >= touchSlop
                        val isHorizontalByRatio = distanceX >= distanceY * horizontalRatio
                        
                        android.util.Log.d("SmartViewPager", "条件检查: 角度≤${maxHorizontalAngle}°($isHorizontalByAngle), 距离≥${touchSlop}px($isHorizontalByDistance), 比例≥${horizontalRatio}x($isHorizontalByRatio)")
                        
                        // Example: dx=80, dy=20 gives about 14°, dx≥60 and 80≥50, so it counts as
                        // horizontal; dx=70, dy=30 gives about 23°, so the gesture goes to the
                        // parent.
                        if (isHorizontalByAngle && isHorizontalByDistance && isHorizontalByRatio) {
                            // 水平滑动：允许ViewPager处理，阻止父级拦截
                            android.util.Log.d("SmartViewPager", "识别为水平滑动，允许ViewPager处理")
                            allowViewPagerScroll = true
                            viewPager?.isUserInputEnabled = true
                            // 阻止父级（SmartRefreshLayout）拦截事件
                            parent?.requestDisallowInterceptTouchEvent(true)
                        } else {
                            // 垂直滑动：禁用ViewPager，让SmartRefreshLayout处理
                            android.util.Log.d("SmartViewPager", "识别为垂直滑动，交给SmartRefreshLayout处理")
                            allowViewPagerScroll = false
                            // Disabling input stops the ViewPager2 from paging during this
                            // gesture, while the parent stays free to intercept.
                            viewPager?.isUserInputEnabled = false
                            // 允许父级拦截事件
                            parent?.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
            }
            
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 手势结束，重置状态
                parent?.requestDisallowInterceptTouchEvent(false)
                // Input is turned back on so the next gesture starts with the ViewPager2 usable
                // before any direction has been decided.
                viewPager?.isUserInputEnabled = true
                hasDecidedDirection = false
                allowViewPagerScroll = false
            }
        }
        
        return super.dispatchTouchEvent(ev)
    }
    
    /**
     * Never intercepting keeps the children as the event targets; all routing is done through the
     * flags set in dispatchTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // 不在这里拦截，交给dispatchTouchEvent处理
        return false
    }
    
    /**
     * 获取容器中的ViewPager2
     */
    fun getViewPager2(): ViewPager2? {
        // Only direct children are checked and the first ViewPager2 found wins; with none present
        // the null result makes every viewPager?. call above do nothing.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is ViewPager2) {
                return child
            }
        }
        return null
    }
}
